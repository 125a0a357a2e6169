package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.common.widget.SegmentedRadioGroup;
import dk.jaldedex.resources.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaceActivityTest {

    private PaceActivity pace;

    @Before
    public void openPace() {
        RemoteConfigManager.initRemoteConfig();   // done by the home screen when the app starts
        pace = Robolectric.buildActivity(PaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaceActivity.class)).setup().get();
    }

    private String text(int id) {
        return ((TextView) pace.findViewById(id)).getText().toString();
    }

    /** The preset distances come from the remote config; a preset or a new pace recomputes the rest. */
    @Test
    public void distanceOrPaceChangeUpdatesTheOthers() {
        SegmentedRadioGroup distances = pace.findViewById(R.id.distance_control);
        assertEquals(4, distances.getChildCount());
        assertEquals("Half marathon", ((RadioButton) distances.getChildAt(2)).getText());
        assertEquals("21.097", text(R.id.distance));
        assertEquals("2:00:00", text(R.id.raceTime));
        assertEquals("5:41", text(R.id.pace));

        distances.getChildAt(1).performClick();   // 10 km at the same pace
        assertEquals("10.00", text(R.id.distance));
        assertEquals("56:53", text(R.id.raceTime));
        assertEquals("5:41", text(R.id.pace));

        pace.findViewById(R.id.pace).performClick();   // the bar now edits the pace, from 2:30 to 10:00 /km
        SeekBar bar = pace.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300 - 150, true);
        assertEquals("5:00", text(R.id.pace));
        assertEquals("50:00", text(R.id.raceTime));
    }

    /** A time just short of an hour that rounds up to it shows as "1:00:00", not "60:00". */
    @Test
    public void timeRoundingUpToAnHourShowsHours() {
        SeekBar bar = pace.findViewById(R.id.seekBar);
        pace.findViewById(R.id.pace).performClick();
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 213 - 150, true);   // 3:33 /km
        pace.findViewById(R.id.distance).performClick();   // the bar now edits the distance, from 1 km
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 16900 - 1000, true);   // 3599.7 s
        assertEquals("16.90", text(R.id.distance));
        assertEquals("3:33", text(R.id.pace));
        assertEquals("1:00:00", text(R.id.raceTime));
    }

    /** The split button opens one row per km, and the finish row for a part km. */
    @Test
    public void splitsTableHasOneRowPerKilometre() {
        pace.findViewById(R.id.pace).performClick();
        SeekBar bar = pace.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300 - 150, true);   // 5:00 /km
        pace.onPaceSplitClick(null);
        Intent intent = shadowOf(pace).getNextStartedActivity();
        PaceSplitActivity splits = Robolectric.buildActivity(PaceSplitActivity.class, intent).setup().get();

        StickyListHeadersListView list = splits.findViewById(R.id.list);
        assertEquals(22, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("1 km", ((TextView) first.findViewById(R.id.distance)).getText());
        assertEquals("5:00", ((TextView) first.findViewById(R.id.time)).getText());
        View twenty = list.getAdapter().getView(19, null, list);
        assertEquals("1:40:00", ((TextView) twenty.findViewById(R.id.time)).getText());
        View finish = list.getAdapter().getView(21, null, list);
        assertEquals("21.097 km", ((TextView) finish.findViewById(R.id.distance)).getText());
        assertEquals("1:45:29", ((TextView) finish.findViewById(R.id.time)).getText());
    }
}
