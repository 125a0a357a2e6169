/*
 * Builds an info list from an XML file: a SAX reader with a ContentParser handler parses either a
 * file opened by AppConfig or a bundled raw resource. The parsed ContentData is read back through
 * ContentParser.getContent, and the rows for the app's language fill a sticky-header list. A
 * tapped row opens its URL externally in a browser, or in an in-app web or video view together
 * with its title and section.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.PostListAdapter;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentData;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PostActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

  private PostListAdapter postAdapter;
  private StickyListHeadersListView postListView;
  private ContentData postData;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupToolbar(R.layout.sticky_header_list);
    setTitleFromResource(R.string.info_title);

    try {
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      SAXParser parser = parserFactory.newSAXParser();
      XMLReader postReader = parser.getXMLReader();
      // Don't resolve external entities where the parser supports it
      try {
        // Turns off external entity resolution; a reader that rejects these features throws
        // SAXException, which is ignored, and parsing goes ahead with the reader's defaults.
        postReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        postReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException ignored) {
      }
      postReader.setContentHandler(new ContentParser());

      Intent postIntent = getIntent();
      // The extra uses the same key as the default file name, which applies when the extra is
      // absent.
      String configFile = postIntent.getStringExtra("post.xml");
      if (configFile == null) {
        configFile = "post.xml";
      }

      BufferedInputStream bis = AppConfig.openFile(this, configFile);
      // A null stream from AppConfig means no file is available, so the bundled raw resource is
      // parsed instead.
      try (InputStream input = bis != null ? bis : getResources().openRawResource(R.raw.post_data)) {
        postReader.parse(new InputSource(input));
      }
      // The result comes from a static accessor on ContentParser, so it must be read after parse
      // has run the handler.
      postData = ContentParser.getContent();

    } catch (Exception ex) {
      System.out.println(ex);

    }

    postListView = (StickyListHeadersListView) findViewById(R.id.list);
    postListView.setEmptyView(findViewById(R.id.empty));

    // Only the rows of the language named by the app_language string are listed.
    if (postData != null) {
      postAdapter = new PostListAdapter(this, postData.findLanguage(getString(R.string.app_language)).getFirstGroup());
      postListView.setAdapter(postAdapter);
    }
    postListView.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ContentRow item = (ContentRow) postAdapter.getItem(position);
    // Types "browser" and "safari", in any letter case, open the URL outside the app and are
    // logged as external links.
    if (item.type.equalsIgnoreCase("browser") || item.type.equalsIgnoreCase("safari")) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
      try {
        startActivity(browserIntent);
        logBrowserEvent(StringUtils.urlLabel(item.url), item.title);
      } catch (ActivityNotFoundException e) {
        showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
      }

    } else {
      Intent wvi;
      // Type "video" gets the video web view; every other type uses the plain web view.
      if (item.type.equalsIgnoreCase("video")) {
        wvi = new Intent(getApplicationContext(), VideoWebViewActivity.class);
      } else {
        wvi = new Intent(getApplicationContext(), WebViewActivity.class);
      }

      // Pass data to webview intent
      wvi.putExtra("dk.jaldedex.title", item.title);
      wvi.putExtra("dk.jaldedex.url_string", item.url);
      // The config extra carries the row's section title, and the page id carries its resolved
      // URL.
      wvi.putExtra("dk.jaldedex.config", item.sectionTitle);
      wvi.putExtra("dk.jaldedex.page_id", item.getResolvedUrl());
      startActivity(wvi);

      overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }
  }
}
