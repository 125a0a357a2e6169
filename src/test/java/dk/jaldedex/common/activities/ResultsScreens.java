package dk.jaldedex.common.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.util.RemoteConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the results screens the way the app does, against the stand-in server (event 4101). */
final class ResultsScreens {
    static final int EVENT_ID = 4101;

    private ResultsScreens() {
    }

    /** Runs the main looper until the condition holds (loaders and tasks finish on other threads). */
    /** Waits for the tasks queued on AsyncTask's serial executor, then delivers their onPostExecute. */
    static void awaitQueuedTasks() {
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true)); // runs after the queued tasks
        waitUntil(answered::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The drawer row "results" (BaseDrawerActivity.openMenuItem) for the event picked before. */
    static ResultActivity openBoard() {
        return openBoard(EVENT_ID);
    }

    static ResultActivity openBoard(int eventId) {
        return openBoard(eventId, true);
    }

    /** updated: after the content update (its event list stored), else on the bundled content. */
    static ResultActivity openBoard(int eventId, boolean updated) {
        RemoteConfigManager.initRemoteConfig(); // as the home screen does at app start
        if (updated) {
            storeEventList();
        }
        App.setEventDocument(null);
        App.setSelectedEventId(eventId);
        App.setCurrentEvent(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("dk.jaldedex.navigation.drawer", true).putExtra(Intent.EXTRA_TITLE, "Results");
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    /** Stores config.xml and its Results event list as event.xml, as a finished content update does. */
    private static void storeEventList() {
        try {
            ContentScreens.download("https://results.example/app/config.xml", "config.xml");
            ContentScreens.download("https://results.example/api/data/?type=xml&apiuser=app&method=eventlist_all&eventlist=true"
                    + "&company=2&fullinfo=true", "event.xml");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The page at this tab once its results are in. */
    static ResultFragment page(ResultActivity board, int tab) {
        board.viewPager.setCurrentItem(tab);
        waitUntil(() -> {
            ResultFragment page = (ResultFragment) board.pagerAdapter.getCurrentFragment(board.viewPager);
            return page != null && page.resultAdapter != null && page.resultAdapter.getCount() > 0;
        });
        return (ResultFragment) board.pagerAdapter.getCurrentFragment(board.viewPager);
    }

    /** The text the row view with this id shows, for each row the adapter makes. */
    static List<String> column(BaseAdapter adapter, ViewGroup parent, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            TextView text = row == null ? null : row.findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Taps the board row of this runner and opens the participant page it starts. */
    static ParticipantActivity openParticipant(String name) {
        return openParticipant(name, true);
    }

    static ParticipantActivity openParticipant(String name, boolean updated) {
        return openParticipant(EVENT_ID, name, updated);
    }

    static ParticipantActivity openParticipant(int eventId, String name, boolean updated) {
        ResultActivity board = openBoard(eventId, updated);
        ResultFragment page = page(board, 0);
        int row = 0; // the live board's first row can be the leader's, which has no name view
        while (!name.equals(((Participant) page.resultAdapter.getItem(row)).getFullName())) row++;
        page.onItemClick(null, null, row, row);
        Intent intent = shadowOf(board).getNextStartedActivity();
        ParticipantActivity participant = Robolectric.buildActivity(ParticipantActivity.class, intent).setup().get();
        waitUntil(() -> participant.resultsLoaded || participant.findViewById(dk.jaldedex.resources.R.id.private_results_login).getVisibility() == View.VISIBLE);
        return participant;
    }
}
