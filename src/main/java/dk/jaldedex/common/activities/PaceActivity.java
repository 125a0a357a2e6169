/*
 * A pace calculator screen that keeps race time (seconds), distance (metres) and pace (seconds per
 * km) consistent while the user edits one of them with a single seek bar. paceMode selects which
 * value the bar edits, and the other two are recalculated from it in onProgressChanged. The bar
 * covers a window of absolute values: setSeekRange stores the window's start in seekOffset, so
 * progress plus seekOffset gives the real value. When a drag ends, onStopTrackingTouch narrows the
 * window around the current value. Picking a preset distance rescales the time so the pace stays
 * the same, and the split button hands all three values to PaceSplitActivity.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.jaldedex.common.data.PaceConfig;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.widget.SegmentedRadioGroup;
import dk.jaldedex.resources.R;

public class PaceActivity extends DrawerActivity implements SeekBar.OnSeekBarChangeListener {
  private PaceConfig raceData = new PaceConfig();
  private int distance;
  private double pacePerKm;
  private double raceTime;
  /**
   * Absolute value at progress 0 of the current window, in seconds, metres or seconds per km
   * depending on paceMode.
   */
  private int seekOffset;
  /**
   * 0 edits race time, 1 edits distance, 2 edits pace; the click handlers switch it and highlight
   * the matching label.
   */
  private int paceMode;

  private SegmentedRadioGroup distanceControl;
  private TextView raceTimeView;
  private TextView distanceView;
  private TextView paceView;
  private SeekBar seekBar;

  /**
   * Maps an absolute range onto the bar: max becomes the span, and the position is rounded to the
   * nearest whole value before it is shifted. Example: start 1200, end 3000, position 1800.4 gives
   * max 1800 and progress 600.
   */
  private void setSeekRange(int start, int end, double position) {
    seekOffset = start;
    seekBar.setMax(end - start);

    int pos = (int) (position + 0.5);
    seekBar.setProgress(pos - seekOffset);
  }

  private void updateLabels() {
    // Time is rounded to the nearest second, then shown as m:ss below one hour and h:mm:ss
    // otherwise; 3725.6 becomes 3726, shown as "1:02:06".
    final int timeSeconds = (int) (raceTime + 0.5);
    if (timeSeconds < 3600) {
      raceTimeView.setText(String.format("%d:%02d", timeSeconds / 60, timeSeconds % 60));
    } else {
      raceTimeView.setText(String.format("%d:%02d:%02d", timeSeconds / 3600, (timeSeconds % 3600) / 60, timeSeconds % 60));
    }
    // The marathon, half marathon and mile distances, and the maximum distance, show three
    // decimals so their odd metres stay visible (42195 shows as "42.195"); all other distances
    // show two.
    if (distance == 42195 || distance == 21097 || distance == 1609 || distance == raceData.maxDistance) {
      distanceView.setText(String.format("%.3f", distance / 1000f));
    } else {
      distanceView.setText(String.format("%.2f", distance / 1000f));
    }

    // Pace is rounded to whole seconds per km, so 305.4 shows as "5:05".
    final int paceSeconds = (int) (pacePerKm + 0.5);
    paceView.setText(String.format("%d:%02d", paceSeconds / 60, paceSeconds % 60));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupToolbar(R.layout.pace);
    setTitleFromResource(R.string.pace_title);

    distance = raceData.getSelectedDistance();
    // Pace is derived so that pace * distance / 1000 equals the default time; a default of 3000 s
    // over 10000 m gives 300 s/km.
    pacePerKm = raceData.defaultTime * 1000f / raceData.getSelectedDistance();
    raceTime = raceData.defaultTime;

    distanceControl = (SegmentedRadioGroup) findViewById(R.id.distance_control);
    {
      // Buttons are fetched by child index after the segment count is set, so title i goes on the
      // i-th child and only the default segment starts checked.
      distanceControl.setSegmentCount(raceData.titles.length);
      for (int i = 0; i < raceData.titles.length; ++i) {
        RadioButton button = (RadioButton) distanceControl.getChildAt(i);
        button.setText(raceData.titles[i]);
        button.setChecked(i == raceData.defaultSegment);
      }
    }

    raceTimeView = (TextView) findViewById(R.id.raceTime);
    distanceView = (TextView) findViewById(R.id.distance);
    paceView = (TextView) findViewById(R.id.pace);
    seekBar = (SeekBar) findViewById(R.id.seekBar);
    seekBar.setOnSeekBarChangeListener(this);

    // The screen starts in time mode, so the race time label is highlighted and the bar covers the
    // full time range.
    paceMode = 0;
    raceTimeView.setTextColor(getResources().getColor(R.color.paceSelectedTextColor));

    // The time range is the pace limits scaled by distance in km, using integer division; minPace
    // 180 over 10000 m gives 1800 s.
    setSeekRange(raceData.minPace * distance / 1000, raceData.maxPace * distance / 1000, raceTime);
    updateLabels();

    if (distanceControl != null) {
      distanceControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          View button = findViewById(checkedId);
          if (button != null) {
            // The button's tag holds its segment index, which selects both the preset distance and
            // the title that is logged.
            int segment = Integer.parseInt(button.getTag().toString());
            int prevDistance = distance;
            distance = raceData.parseDistance(segment);
            // Scales the time by the ratio of the distances so the pace is unchanged; 3000 s at
            // 10000 m becomes about 6329 s at 21097 m.
            raceTime = raceTime * distance / prevDistance;
            // Reset seek range
            if (paceMode == 0) {
              setSeekRange(raceData.minPace * distance / 1000, raceData.maxPace * distance / 1000, raceTime);
            }
            if (paceMode == 1) {
              setSeekRange(raceData.minDistance, raceData.maxDistance, distance);
            }
            updateLabels();
            startEvent("pace_distance", segment, raceData.titles[segment]);
          }
        }
      });
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    switch (paceMode) {
      case 0: {
        // After a drag, the time range is cut to a window of 3600 s (above 10 km) or 1200 s,
        // centred on the current time. When the full range is already narrower, delta <= 0 and the
        // full range is kept. Example: 5000 m with pace limits 180 and 600 gives 900..3000; a time
        // of 1500 gives the window 900..2100.
        int maxRange = (distance > 10000) ? 3600 : 1200; // 10000 meter
        int min = raceData.minPace * distance / 1000;
        int max = raceData.maxPace * distance / 1000;
        int delta = (max - min) - maxRange;
        int newMin = min, newMax = max;
        if (delta > 0) {
          // Near either end, the window is pinned to that end so it never reaches past min or max.
          if (raceTime - maxRange / 2 < min) {
            newMin = min;
            newMax = min + maxRange;
          } else if (raceTime + maxRange / 2 > max) {
            newMin = max - maxRange;
            newMax = max;
          } else {
            newMin = (int) raceTime - maxRange / 2;
            newMax = (int) raceTime + maxRange / 2;
          }
        }
        setSeekRange(newMin, newMax, raceTime);
      }
      break;
      case 1: {
        // Distance gets a 10000 m window centred on the current distance, pinned to the minimum or
        // maximum distance when within 5000 m of either.
        int limit = raceData.minDistance;
        int newMin, newMax;
        if (distance < limit + 5000) {
          newMin = raceData.minDistance;
          newMax = raceData.minDistance + 10000;
        } else if (distance > raceData.maxDistance - 5000) {
          newMin = raceData.maxDistance - 10000;
          newMax = raceData.maxDistance;
        } else {
          newMax = distance + 5000;
          newMin = distance - 5000;
        }

        setSeekRange(newMin, newMax, distance);
      }
      break;
      case 2: {
        // Pace gets a 120 s/km window, pinned to the pace limits near either end.
        final double maxRange = 120;
        int newMin, newMax;
        if (pacePerKm < raceData.minPace + maxRange / 2) {
          newMin = raceData.minPace;
          newMax = raceData.minPace + (int) maxRange;
        } else if (pacePerKm > raceData.maxPace - maxRange / 2) {
          newMin = raceData.maxPace - (int) maxRange;
          newMax = raceData.maxPace;
        } else {
          newMin = (int) pacePerKm - (int) (maxRange / 2);
          newMax = (int) pacePerKm + (int) (maxRange / 2);
        }

        setSeekRange(newMin, newMax, pacePerKm);
      }
      break;
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // setSeekRange's setProgress also triggers this callback with fromUser false; ignoring it
    // keeps the unrounded values from being overwritten.
    if (!fromUser) {
      return;
    }
    // Turns the bar position back into an absolute value in the unit of the current mode.
    int value = progress + seekOffset;

    switch (paceMode) {
      case 0: {
        if (distance >= 21097) {
          // Half marathon and longer - round down to a multiple of 30 seconds
          raceTime = 30 * (value / 30);
        } else if (distance >= 10000) {
          // 10 km and longer - round down to a multiple of 20 seconds
          raceTime = 20 * (value / 20);
        } else {
          // Below 10 km - round down to a multiple of 10 seconds
          raceTime = 10 * (value / 10);
        }

        // Distance stays fixed and pace follows from the snapped time; a value of 1517 at 5000 m
        // gives a time of 1510 and a pace of 302.
        pacePerKm = 1000 * raceTime / distance;
      }
      break;
      case 1: {
        // A dragged distance no longer matches a preset, so any checked segment is cleared; with
        // nothing checked the id is -1 and this is skipped.
        if (distanceControl != null) {
          if (distanceControl.getCheckedRadioButtonId() > 0) {
            distanceControl.clearCheck();
          }
        }
        // Below the marathon, distance snaps down to 100 m (12345 becomes 12300); from 42195
        // upward the exact metre value is kept so that the marathon distance itself can be
        // reached.
        if (value < 42195) {
          distance = 100 * (value / 100);
        } else {
          distance = value;
        }
        // Pace stays fixed while the distance changes, so the time follows from it.
        raceTime = pacePerKm * distance / 1000;
      }
      break;
      case 2: {
        // Pace takes the whole-second value directly, and the time follows for the current
        // distance.
        pacePerKm = value;
        raceTime = pacePerKm * distance / 1000;
      }
      break;
    }
    updateLabels();
  }

  /**
   * Switches the bar to distance editing over the full distance range; the narrower window applies
   * only after the first drag ends.
   */
  public void onDistanceClick(View view) {
    paceMode = 1;

    raceTimeView.setTextColor(getResources().getColor(R.color.paceTextColor));
    distanceView.setTextColor(getResources().getColor(R.color.paceSelectedTextColor));
    paceView.setTextColor(getResources().getColor(R.color.paceTextColor));

    setSeekRange(raceData.minDistance, raceData.maxDistance, distance);
    AnalyticsLogger.logSelectItem("pace_edit", "pace_edit_distance", "Distance");
  }

  public void onPaceClick(View view) {
    paceMode = 2;

    raceTimeView.setTextColor(getResources().getColor(R.color.paceTextColor));
    distanceView.setTextColor(getResources().getColor(R.color.paceTextColor));
    paceView.setTextColor(getResources().getColor(R.color.paceSelectedTextColor));

    setSeekRange(raceData.minPace, raceData.maxPace, pacePerKm);
    AnalyticsLogger.logSelectItem("pace_edit", "pace_edit_pace", "Pace");
  }

  /**
   * Hands the current distance, time and pace to the split screen, with the drawer turned off
   * there.
   */
  public void onPaceSplitClick(View view) {
    Intent i = new Intent(getApplicationContext(), PaceSplitActivity.class);
    i.putExtra("pace_split_dist", distance);
    i.putExtra("pace_split_time", raceTime);
    i.putExtra("pace_split_pace", pacePerKm);
    i.putExtra("dk.jaldedex.navigation.drawer", false);
    startActivity(i);

    overridePendingTransition(R.anim.fade_in, R.anim.hold);
    AnalyticsLogger.logSelectContent("pace_splits", "pace_show_splits", String.format("Splits[%d,%.0f,%.0f]", distance, pacePerKm, raceTime));
  }

  /**
   * Returns to time editing over the full time range for the current distance.
   */
  public void onRaceTimeClick(View view) {
    paceMode = 0;

    raceTimeView.setTextColor(getResources().getColor(R.color.paceSelectedTextColor));
    distanceView.setTextColor(getResources().getColor(R.color.paceTextColor));
    paceView.setTextColor(getResources().getColor(R.color.paceTextColor));

    setSeekRange(raceData.minPace * distance / 1000, raceData.maxPace * distance / 1000, raceTime);
    AnalyticsLogger.logSelectItem("pace_edit", "pace_edit_time", "Time");
  }
}
