/*
 * Shows a split table for the distance, time and pace that the pace screen passes in its extras;
 * the rows come from PaceSplitAdapter. A menu action opens a 24-hour time picker, and the chosen
 * start time is handed to the adapter as seconds since midnight.
 */
package dk.jaldedex.common.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TimePicker;

import dk.jaldedex.common.adapters.PaceSplitAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PaceSplitActivity extends BaseDrawerActivity {

  private PaceSplitAdapter splitAdapter;
  private StickyListHeadersListView splitList;
  private double splitTime;
  private int splitDistance;
  private double splitPace;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupToolbar(R.layout.sticky_header_list);
    setTitleFromResource(R.string.pace_split_title);

    try {
      Intent traceC = getIntent();
      // A missing extra reads as 0, so the adapter then receives a zero distance, time or pace.
      splitDistance = traceC.getIntExtra("pace_split_dist", 0);
      splitTime = traceC.getDoubleExtra("pace_split_time", 0);
      splitPace = traceC.getDoubleExtra("pace_split_pace", 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    splitList = (StickyListHeadersListView) findViewById(R.id.list);
    splitList.setEmptyView(findViewById(R.id.empty));
    
    splitAdapter = new PaceSplitAdapter(this, splitDistance, splitTime, splitPace);
    splitList.setAdapter(splitAdapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.pace_details_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.action_start_time) {
      // The picker starts at the hour and minute of the app's last update, or of the current time
      // when there is none, in the device's default time zone.
      Date lastUpdate = App.getLastUpdate() != null ? App.getLastUpdate() : new Date();

      Calendar date = DateUtils.calendarFor(lastUpdate, TimeZone.getDefault());
      int mHour = date.get(Calendar.HOUR_OF_DAY);
      int mMinute = date.get(Calendar.MINUTE);

      // The final true selects a 24-hour picker; the callback runs only when the user confirms a
      // time.
      TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
          // The time of day becomes seconds since midnight: 9:30 gives 9 * 3600 + 30 * 60 = 34200.
          splitAdapter.setStartTicks(hourOfDay * 3600 + minute * 60);
          logEvent("pace_start_time", "pace_start_time", String.format("%d:%02d", hourOfDay, minute));
        }
      }, mHour, mMinute, true);

      timePickerDialog.show();
      return true;
    }

    // Any other menu item is passed to the base activity's handling.
    return super.onOptionsItemSelected(item);
  }
}
