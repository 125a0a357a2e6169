/*
 * Lists places from the App data store and records the tapped place's event id as the selected
 * event before closing. onCreate builds an EventSelectListAdapter from App.getDataStore() and
 * stops early if that config is null; a click calls App.setSelectedEventId and finishes.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.jaldedex.app.R;
import dk.jaldedex.common.adapters.EventSelectListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.MapPlace;
import dk.jaldedex.common.util.Assertions;

public class EventSelectActivity extends BaseDrawerActivity implements ListView.OnItemClickListener {

  private EventSelectListAdapter adapter;
  private AppConfig config;
  private ListView listView;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setupToolbar(R.layout.event_bar_list);
    setTitleFromResource(R.string.events_select_title);

    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    try {
      config = App.getDataStore();

      // A null config ends onCreate early, so no adapter is attached to the list.
      Assertions.requireNonNull("Invalid config", config);
    } catch (final NullPointerException e) {
      return;
    }

    listView = (ListView) findViewById(R.id.list);
    adapter = new EventSelectListAdapter(this, config);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id) {

    final MapPlace place = (MapPlace) adapter.getItem(position);

    // A null item shows the generic error alert and keeps the screen open instead of finishing.
    if (null == place) {
      showDialogFromResources(R.string.app_unknown_error_alert_title,
                        R.string.app_unknown_error_alert_message,
                        "app_unknown_error_alert");
      return;
    }

    App.setSelectedEventId(place.id);
    // Finishes without setting a result; the choice reaches other code only through App.
    finish();
  }

}
