package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.VideoListAdapter;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.resources.R;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Videos: a sticky list of the videos of video.xml (raw video_data), started by the media rows, or
 * of the streams a participant page hands over in dk.jaldedex.video-config (one group per stream).
 * Each group's sections are listed under their header, or under the group's name where they have
 * none. A tap on a video shows its details below the list; their play button calls
 * onVideoPlayClick, which is handed on to that VideoDetailsFragment.
 */
public class VideoActivity extends DrawerActivity implements AdapterView.OnItemClickListener {
    private VideoListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.video_list);
        setTitleFromResource(R.string.video_title);

        Language videos = getIntent().getParcelableExtra("dk.jaldedex.video-config");
        if (videos == null) {
            InputStream file = null;
            try {
                XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                xmlReader.setContentHandler(new ContentParser());
                // A downloaded video.xml takes precedence over the bundled one.
                file = AppConfig.openFile(this, "video.xml");
                if (file == null)
                    file = getResources().openRawResource(R.raw.video_data);
                xmlReader.parse(new InputSource(file));
                videos = ContentParser.getContent().findLanguage(getString(R.string.app_language));
            } catch (Exception ex) {
                videos = new Language();
                System.out.println(ex);
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        ContentGroup list = new ContentGroup();
        for (ContentGroup group : videos.groups) {
            for (ContentSection section : group.sections) {
                if (section.header.length() == 0)
                    section.header = group.name;
                list.addSection(section);
            }
        }
        adapter = new VideoListAdapter(this, list);
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoDetailsFragment details = VideoDetailsFragment.newInstance((ContentRow) adapter.getItem(position));
        getSupportFragmentManager().beginTransaction().replace(R.id.video_details, details).commit();
    }

    /**
     * The play button of the details (android:onClick in video_details.xml).
     */
    public void onVideoPlayClick(View view) {
        ((VideoDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.video_details)).onVideoPlayClick(view);
    }
}
