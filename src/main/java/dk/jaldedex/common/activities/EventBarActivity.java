/*
 * Lists events parsed from event XML and sends a tapped event either to a search profile or to its
 * results. onCreate reads the search_mode extra, parses a downloaded event.xml or else the bundled
 * raw resource into an EventList, and binds that list to the ListView. A click stores the event as
 * current. In search mode it then starts SearchProfileActivity for a result, and an OK reply under
 * request code 100 is passed back to this activity's own caller before the screen closes.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.jaldedex.app.R;
import dk.jaldedex.common.adapters.EventBarListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventDataParser;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.util.Assertions;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class EventBarActivity extends BaseDrawerActivity implements ListView.OnItemClickListener {

  private EventBarListAdapter adapter;
  private EventList events;
  private ListView listView;
  /**
   * Set from the "dk.jaldedex.search_mode" extra in onCreate; it stays false when that extra or
   * the whole bundle is absent.
   */
  private boolean searchMode = false;

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

    // 100 is the request code used when search mode starts SearchProfileActivity, so only an OK
    // reply to that launch is handled; a cancel or any other code leaves this screen open.
    if (requestCode == 100 && resultCode == RESULT_OK) {
      final Intent returnIntent = new Intent();
      // Copies the profile screen's extras unchanged, so whoever started this activity receives
      // the same data.
      returnIntent.putExtras(intent);
      setResult(RESULT_OK, returnIntent);
      onBackPressed();
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setupToolbar(R.layout.event_bar_list);
    setTitleFromResource(R.string.results_title);

    final Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      searchMode = bundle.getBoolean("dk.jaldedex.search_mode", false);
    }

    try {

      try {
        final EventDataParser parser = new EventDataParser();
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        final SAXParser saxParser = factory.newSAXParser();
        final XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setContentHandler(parser);

        final BufferedInputStream in = AppConfig.openFile(this, "event.xml");
        // fall back to the bundled event data
        try (InputStream stream = (in != null) ? in : getResources().openRawResource(R.raw.event_data)) {
          xmlReader.parse(new InputSource(stream));
        }

        // Read only after parse returns, so it holds whatever the handler collected from the whole
        // document.
        events = parser.dataSet;
      } catch (final Exception ignore) {}

      // Any exception in the parsing block is swallowed and leaves events null, so this check is
      // the one place where bad or absent data stops onCreate before the list is built.
      Assertions.requireNonNull("Invalid event info", events);
    } catch (final NullPointerException e) {
      // Returning here leaves listView and adapter unset, so the screen shows no list.
      showDialogFromResources(R.string.app_unknown_error_alert_title,
          R.string.app_unknown_error_alert_message,
          "app_unknown_error_alert");
      return;
    }

    listView = (ListView) findViewById(R.id.list);
    adapter = new EventBarListAdapter(this, events);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id) {

    final Event event = (Event) adapter.getItem(position);

    if (null == event) {
      showDialogFromResources(R.string.app_unknown_error_alert_title,
          R.string.app_unknown_error_alert_message,
          "app_unknown_error_alert");
      return;
    }

    // Stored before the branch, so the current event is set whichever screen is launched.
    App.setCurrentEvent(event);

    // In search mode the event time is also sent as epoch milliseconds from date.getTime(), and
    // the launch waits for a result under code 100, which onActivityResult relays.
    if (searchMode) {
      final Intent profileIntent = new Intent(this, SearchProfileActivity.class);
      profileIntent.putExtra(Intent.EXTRA_TITLE, event.title);
      profileIntent.putExtra("dk.jaldedex.event_id", event.eventId);
      profileIntent.putExtra("dk.jaldedex.event_time", event.date.getTime());
      startActivityForResult(profileIntent, 100);
    } else {
      final Intent intent = new Intent(this, ResultActivity.class);
      intent.putExtra(Intent.EXTRA_TITLE, event.title);
      intent.putExtra("dk.jaldedex.event_id", event.eventId);
      startActivity(intent);
    }
    overridePendingTransition(R.anim.fade_in, R.anim.hold);
  }
}
