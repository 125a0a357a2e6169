/*
 * Robolectric tests of the photo share screen, run under App on a 360x640 dp screen. The screen is
 * opened either with a participant read from the resultsinfo call through ResultsXmlHandler2, or
 * with share type 200 from the drawer. pickPhoto writes a 300x200 PNG into the cache directory,
 * returns it as the gallery result, runs the crop screen with its default crop and hands that
 * result back. assertSharesPhotoWithCaption taps share and reads the ACTION_SEND intent wrapped in
 * the chooser. The countdown test swaps the shared data store's updatedAt and restores it in
 * finally.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.ResultsXmlHandler2;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The photo booth, opened from a participant's page (type 100) or the drawer row "share" (type 200). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class ImageShareActivityTest {

    private static String text(Activity booth, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) booth.findViewById(id)).getText().toString();
    }

    /** The runner as the participant page has it: read from the server's results (event 4101). */
    private static Participant runner(String onRegId) throws Exception {
        // Initialised before getApiUrl is read to build the request address.
        RemoteConfigManager.initRemoteConfig();
        // The handler is built for event 4101 with the current date.
        ResultsXmlHandler2 handler = new ResultsXmlHandler2(new Event(4101, new Date()));
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new URL(AppSettings.getApiUrl()
                + "&eventid=4101&method=resultsinfo&search_onregid=" + onRegId).openStream()));
        // Takes the first sorted record, which is expected to be the runner with this onRegId; an
        // empty result throws.
        return handler.getSortedRecords(false).get(0);
    }

    @Test
    public void galleryPhotoIsCroppedCaptionedFromTheResultEditedAndShared() throws Exception {
        // The drawer flag is false because the screen is reached from a participant's page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageShareActivity.class)
                .putExtra("dk.jaldedex.extra_participant_data", runner("7101003"))
                .putExtra("dk.jaldedex.navigation.drawer", false);
        ImageShareActivity booth = Robolectric.buildActivity(ImageShareActivity.class, intent).setup().get();
        // The title and the detail line are both built from the parsed participant record.
        assertEquals("Jonas Lund finished 10 km", text(booth, R.id.titleTextView));
        assertEquals("Time 0:36:30, place 1 - Sparta Forest Run", text(booth, R.id.detailTextView));

        pickPhoto(booth);
        Bitmap shown = ((BitmapDrawable) ((ImageView) booth.findViewById(R.id.shareImage)).getDrawable()).getBitmap();
        // Cropping the middle square out of a 300x200 photo keeps the shorter side, giving
        // 200x200.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());

        // Tapping the caption opens the edit dialog; OK puts the new texts on the photo.
        booth.findViewById(R.id.shareMessageContainer).performClick();
        // The click shows the dialog through a fragment transaction, so the main looper is idled
        // before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        EditTextDialogFragment edit = (EditTextDialogFragment) booth.getSupportFragmentManager().findFragmentByTag("EditTextDialogFragment");
        ((EditText) edit.getDialog().findViewById(R.id.dialog_text1)).setText("Jonas won");
        // OK copies the edited text onto the caption, as the next assertion checks.
        edit.getDialog().findViewById(R.id.ok).performClick();
        assertEquals("Jonas won", text(booth, R.id.titleTextView));

        assertSharesPhotoWithCaption(booth);
    }

    /** The gallery hands back a 300x200 photo; the crop screen cuts the middle square out of it. */
    private static void pickPhoto(ImageShareActivity booth) throws Exception {
        File photo = new File(booth.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the quality value of 100 has no effect on the written file.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity screen = shadowOf(booth);
        ((ViewGroup) booth.findViewById(R.id.photoButtonContainer)).getChildAt(1).performClick();
        // The gallery request is taken off the queue so that receiveResult can match the result to
        // it.
        Intent gallery = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Handing back the gallery result makes the screen start a second request, the crop
        // screen.
        Intent cropping = screen.getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // Tapping done with the crop area untouched returns the default crop.
        crop.findViewById(R.id.crop_done).performClick();
        // The crop screen's own result code and intent are passed back as its answer.
        screen.receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Share sends the photo with its caption, as drawn on the screen, and the row's text. */
    private static void assertSharesPhotoWithCaption(ImageShareActivity booth) {
        ((ViewGroup) booth.findViewById(R.id.shareButtonContainer)).getChildAt(0).performClick();
        // Share starts a chooser, and the actual send intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(booth).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("#spartaraces", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a file URI, so its path can be decoded directly.
        Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        int width = booth.findViewById(R.id.shareImageContainer).getWidth();
        // The container must already be laid out; the shared image then matches its width in both
        // dimensions, so the shared picture is square.
        assertTrue(width > 0);
        assertEquals(width, shared.getWidth());
        assertEquals(width, shared.getHeight());
    }

    /** The booth as the drawer row "share" opens it (share type 200). */
    private static ImageShareActivity openGeneralShare() {
        // Share type 200 with the drawer flag and the title "Share" matches what the drawer row
        // sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageShareActivity.class)
                .putExtra("dk.jaldedex.extra_share_type", 200)
                .putExtra("dk.jaldedex.navigation.drawer", true)
                .putExtra(Intent.EXTRA_TITLE, "Share");
        return Robolectric.buildActivity(ImageShareActivity.class, intent).setup().get();
    }

    /** Once the config's Date has passed, the row "share" sends the user's photo with its caption too. */
    @Test
    public void generalShareAfterTheDateSendsThePhoto() throws Exception {
        ImageShareActivity booth = openGeneralShare();
        // After the date has passed, the title shows "Sparta Races" instead of a countdown.
        assertEquals("Sparta Races", text(booth, R.id.titleTextView));
        pickPhoto(booth);
        assertSharesPhotoWithCaption(booth);
    }

    @Test
    public void generalShareCountsDownToTheEventDate() {
        // The config's Date (the event's start) 3 days 4 h 5 min 30 s from now; put back afterwards.
        Date date = App.getDataStore().updatedAt;
        // (3*24+4)*3600 + 5*60 + 30 = 273930 seconds, times 1000 gives 273930000 ms ahead of now.
        App.getDataStore().updatedAt = new Date(System.currentTimeMillis() + ((3 * 24 + 4) * 3600 + 5 * 60 + 30) * 1000L);
        try {
            ImageShareActivity booth = openGeneralShare();
            // 273930 seconds is 3 whole days with 4 h 5 min 30 s left over.
            assertEquals("3 days to the start", text(booth, R.id.titleTextView));
            // Only the prefix is checked because the remaining seconds keep shrinking between
            // setting the date and reading the text.
            assertTrue(text(booth, R.id.detailTextView).startsWith("and 4 h 5 min "));
        } finally {
            // The data store is reached through App and shared, so the old date is put back even
            // when an assertion fails.
            App.getDataStore().updatedAt = date;
        }
    }
}
