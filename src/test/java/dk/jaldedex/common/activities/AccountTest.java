/*
 * Drives the account screens end to end under Robolectric against the server that the app's remote
 * config names. Each test opens a screen through open(), which builds an intent the way the app
 * does and runs the activity through setup(). Screens fetch over the network on background
 * threads, so await() keeps sleeping and idling the main looper until a condition holds, and
 * awaitDialog() waits for a showing alert with a given title. Screens and tests share state
 * through Profile.saveProfile and Profile.loadProfile, so the tests check what a screen stored
 * there. startOfTheApp runs before each test and resets remote config and the event document.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.data.ProfileCreateLoader;
import dk.jaldedex.common.data.ProfileLoginLoader;
import dk.jaldedex.common.data.ProfileViewLoader;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account screens, each started as the profile button (or the screen before it) starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AccountTest {

    @Before
    public void startOfTheApp() {
        // Puts remote config back on its defaults before every test, so each test reaches the same
        // server URLs even after b1a has pointed UL_DATA_URL at its recorder.
        RemoteConfigManager.initRemoteConfig();
        App.setEventDocument(null); // the bundled event list, as at app start
    }

    static <T extends Activity> T open(Class<T> screen, Profile profile) {
        // The drawer extra is always false here; a profile extra is added only when one is given,
        // because screens opened from scratch read the saved profile instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("dk.jaldedex.navigation.drawer", false);
        if (profile != null) intent.putExtra("dk.jaldedex.profile", profile);
        // setup() runs create, start, resume and visible, so the returned activity already has its
        // layout and has started any loaders it starts when created.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper while the screen's loaders and tasks ask the server. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 400 times with 25 ms sleeps, about 10 seconds in all. Sleeping gives the
        // background threads time to get the server's answer, and idling the main looper runs the
        // callbacks they post back, which is where screens update views and show dialogs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold after the last try, rather than
        // letting the caller go on with a screen that never finished loading.
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog awaitDialog(String title) throws InterruptedException {
        // Requires the latest dialog to be showing and to carry this exact title, so an older
        // dialog still on screen does not end the wait. String.valueOf turns a null title into the
        // text "null" instead of throwing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static View page(ProfileLoginActivity login, int position) {
        // Idling after the switch lets the pager create the fragment for this position, so
        // getFragmentAt returns a page whose view exists.
        login.viewPager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        return login.pagerAdapter.getFragmentAt(login.viewPager, position).getView();
    }

    static void logIn(ProfileLoginActivity login, String email, String password) {
        // Page 0 is the log-in form. The click only starts the request, and the answer arrives
        // later, so callers follow this with await or awaitDialog.
        View form = page(login, 0);
        type(form, R.id.profile_email, email);
        type(form, R.id.profile_password, password);
        form.findViewById(R.id.profile_login_button).performClick();
    }

    /** A new account on the server, logged in (the create and log-in loaders do it as the screens would). */
    static Profile newAccount(String email, String password) {
        // Calls the loaders' loadInBackground directly on the test thread, without any screen. A
        // birth date of new Date(0) is 1 January 1970, well past the adult limit. The create
        // loader must return non-null. The logged-in profile is then saved so that screens reading
        // the saved profile see this account.
        Profile form = new Profile();
        form.firstName = "Ole";
        form.lastName = "Brandt";
        form.gender = "M";
        form.birthDate = new java.util.Date(0);
        form.nation = "DEN";
        form.email = email;
        assertNotNull(new ProfileCreateLoader(RuntimeEnvironment.getApplication(), form, password).loadInBackground());
        Profile profile = new ProfileLoginLoader(RuntimeEnvironment.getApplication(), email, password).loadInBackground();
        Profile.saveProfile(profile);
        return profile;
    }

    @Test
    public void b1LogInSavesTheProfileAndAWrongPasswordIsRefused() throws Exception {
        // A wrong password first: the screen shows a dialog and stores no valid profile. Then the
        // right password: the screen finishes with RESULT_OK and the saved profile carries the
        // account's display name.
        ProfileLoginActivity login = open(ProfileLoginActivity.class, null);

        logIn(login, "anna@example.com", "Sparta2023");
        assertEquals("The e-mail or the password is wrong.", shadowOf(awaitDialog("Could not log in")).getMessage());
        assertFalse(Profile.loadProfile().isValid());

        logIn(login, "anna@example.com", "Sparta2024");
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Anna Berg", Profile.loadProfile().getDisplayName());
    }

    @Test
    public void b1aTheLogInRequestCarriesThePasswordInItsBodyNotItsUrl() throws Exception {
        String[] sent = new String[2]; // what a recording server on UL_DATA_URL got: URL, body
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // through getAddress().getPort() to build the URL.
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            sent[0] = exchange.getRequestURI().toString();
            sent[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on the server's own thread and fills sent before it answers. Only
            // the recorded URL and body are checked, not what the loader does with this reply.
            byte[] answer = "<Data><Error>recorded</Error></Data>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        recorder.start();
        try {
            // Replaces the default UL_DATA_URL so the login loader posts to the recorder. The
            // finally block stops the server and restores the normal config even if the loader
            // throws, so later tests are not left with a dead URL.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("UL_DATA_URL",
                    "http://127.0.0.1:" + recorder.getAddress().getPort() + "/api/identity/?type=xml"));
            new ProfileLoginLoader(RuntimeEnvironment.getApplication(), "anna@example.com", "Sparta2024").loadInBackground();
        } finally {
            recorder.stop(0);
            RemoteConfigManager.initRemoteConfig();
        }
        // The recorded string is the assertion message, so a failure shows exactly what was sent.
        assertFalse(sent[0], sent[0].contains("password"));
        assertTrue(sent[1], sent[1].contains("&password=Sparta2024"));
    }

    @Test
    public void b2ResetSendsTheLinkToAKnownAddress() throws Exception {
        ProfileLoginActivity login = open(ProfileLoginActivity.class, null);
        // An unknown address must end in "Reset failed" and a known one in "E-mail sent". Both run
        // on the same screen, so each awaitDialog waits for the newest dialog with the expected
        // title.
        for (String email : new String[] {"nobody@example.com", "anna@example.com"}) {
            askReset(login, email);
            awaitDialog(email.startsWith("anna") ? "E-mail sent" : "Reset failed");
        }

        // a reset answered after the screen was left shows nothing and does not crash
        ActivityController<ProfileLoginActivity> left = Robolectric.buildActivity(ProfileLoginActivity.class, login.getIntent()).setup();
        askReset(left.get(), "anna@example.com");
        left.pause().stop().destroy();
        ResultsScreens.awaitQueuedTasks(); // the reset request has answered
    }

    private static void askReset(ProfileLoginActivity login, String email) {
        page(login, 0).findViewById(R.id.profile_reset_button).performClick();
        // Idling commits the fragment transaction that shows the reset dialog, so
        // findFragmentByTag can find it.
        ShadowLooper.idleMainLooper();
        DialogFragment reset = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("EditTextDialogFragment");
        type(reset.getDialog().getWindow().getDecorView(), R.id.dialog_text1, email);
        reset.getDialog().findViewById(R.id.ok).performClick();
    }

    @Test
    public void b3AnUnconfirmedAccountCanResendTheMail() throws Exception {
        ProfileLoginActivity login = open(ProfileLoginActivity.class, null);
        logIn(login, "mads@example.com", "Runner123");
        awaitDialog("E-mail not confirmed").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals("We sent you a new confirmation mail.", shadowOf(awaitDialog("Mail sent")).getMessage());
        assertFalse(login.isFinishing());
        assertFalse(Profile.loadProfile().isValid());
    }

    static void pickBirthDate(View form, int year) {
        // Focusing the field opens a DatePickerDialog. The date is set to 1 March of the given
        // year and confirmed, then idling runs the update posted to the form.
        form.findViewById(R.id.profile_dateofbirth).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, Calendar.MARCH, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void b4CreateStoresAnAdultsAccountOnTheServer() throws Exception {
        ProfileLoginActivity login = open(ProfileLoginActivity.class, null);
        // Page 1 is the create form. Focusing the gender field opens a list dialog, where item 1
        // sets "Female". The nation field starts out as "DEN" without any input.
        View form = page(login, 1);
        type(form, R.id.profile_firstname, "Nina");
        type(form, R.id.profile_lastname, "Lund");
        form.findViewById(R.id.profile_gender).requestFocus();
        ShadowLooper.idleMainLooper();
        DialogFragment genders = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dk.jaldedex.dialog_gender");
        ((ListView) genders.getDialog().findViewById(R.id.cashItemsList)).performItemClick(null, 1, 1);
        assertEquals("Female", text(form, R.id.profile_gender));
        assertEquals("DEN", text(form, R.id.profile_nation));
        type(form, R.id.profile_email, "nina@example.com");
        type(form, R.id.profile_password, "Runner123");
        type(form, R.id.profile_password_confirm, "Runner123");
        ((CheckBox) form.findViewById(R.id.profile_terms_checkBox)).setChecked(true);

        // 1 March of the year 17 years ago gives an age of 16 before March and 17 from March on,
        // so the form is always under 18 and is refused whatever today's date is.
        pickBirthDate(form, Calendar.getInstance().get(Calendar.YEAR) - 17);
        form.findViewById(R.id.profile_create_button).performClick();
        awaitDialog("You must be 18 or older.");

        pickBirthDate(form, 1990);
        // 1 March 1990 shows as day-month-year with leading zeros. A successful create also fills
        // the new address into the log-in page's e-mail field.
        assertEquals("01-03-1990", text(form, R.id.profile_dateofbirth));
        form.findViewById(R.id.profile_create_button).performClick();
        awaitDialog("Profile created");
        assertEquals("nina@example.com", text(page(login, 0), R.id.profile_email));

        // The account is on the server: logging in with it now asks for the confirmation mail.
        logIn(login, "nina@example.com", "Runner123");
        awaitDialog("E-mail not confirmed");
    }

    @Test
    public void b5ProfileShowsNameAndStatsAndLogOutClearsIt() throws Exception {
        // Saves a logged-in profile directly, then waits for the fourth stat because the stats
        // come from a later server request, while the name fields are filled from the saved
        // profile.
        Profile.saveProfile(new ProfileLoginLoader(RuntimeEnvironment.getApplication(), "anna@example.com", "Sparta2024").loadInBackground());
        ProfileViewActivity view = open(ProfileViewActivity.class, null);
        await(() -> text(view, R.id.profile_stat4).equals("18.0 km"));

        // The initials are the first letters of the first and last names of the shown name.
        assertEquals("AB", text(view, R.id.profile_initials));
        assertEquals("Anna Berg", text(view, R.id.profile_name));
        assertEquals("1:26:05", text(view, R.id.profile_stat3));
        assertEquals("SR-5001", text(view, R.id.profile_memberid));

        // Logging out runs without a server call: the screen finishes at once with RESULT_OK and
        // the saved profile is no longer valid.
        view.findViewById(R.id.profile_logout_button).performClick();
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertFalse(Profile.loadProfile().isValid());
    }

    @Test
    public void b6AChangedEmailIsSaved() throws Exception {
        // A fresh account passed in as the profile extra, so the edit form opens already filled
        // with its address.
        Profile profile = newAccount("per@example.com", "Runner123");
        ProfileUpdateActivity edit = open(ProfileUpdateActivity.class, profile);
        assertEquals("per@example.com", text(edit, R.id.profile_email));

        type(edit.findViewById(R.id.content), R.id.profile_email, "per.brandt@example.com");
        edit.findViewById(R.id.profile_update_button).performClick();
        await(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("per.brandt@example.com", Profile.loadProfile().email);
        // Reading the profile back from the server by id shows the change reached the server as
        // well as the local copy.
        assertEquals("per.brandt@example.com", new ProfileViewLoader(edit, profile.id).loadInBackground().email);
    }

    @Test
    public void b7APasswordChangeNeedsTheCurrentPassword() throws Exception {
        Profile profile = newAccount("ole@example.com", "Runner123");
        ProfileUpdatePasswordActivity change = open(ProfileUpdatePasswordActivity.class, profile);
        View form = change.findViewById(R.id.content);
        type(form, R.id.profile_new_password, "Sprinter9");
        type(form, R.id.profile_confirm_new_password, "Sprinter9");

        type(form, R.id.profile_current_password, "Runner124");
        form.findViewById(R.id.profile_update_password_button).performClick();
        awaitDialog("Wrong password");

        type(form, R.id.profile_current_password, "Runner123");
        form.findViewById(R.id.profile_update_password_button).performClick();
        await(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertNull(new ProfileLoginLoader(change, "ole@example.com", "Runner123").loadInBackground());
        assertNotNull(new ProfileLoginLoader(change, "ole@example.com", "Sprinter9").loadInBackground());
    }

    @Test
    public void b8ASpectatorIsSaved() {
        SimpleProfileSelectActivity select = open(SimpleProfileSelectActivity.class, null);
        select.findViewById(R.id.profile_spectator_button).performClick();

        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        int mainEvent = App.getDataStore().eventId;
        assertEquals(1, ParticipantProfile.loadProfile(mainEvent).role);
        assertEquals(mainEvent, App.getSelectedEventId());
    }

    @Test
    public void b9ASearchFindsAParticipantAndThePickIsSaved() throws Exception {
        SimpleProfileSelectActivity select = open(SimpleProfileSelectActivity.class, null);
        select.findViewById(R.id.profile_participant_button).performClick();
        Intent next = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(SearchProfileActivity.class.getName(), next.getComponent().getClassName());

        SearchProfileActivity search = Robolectric.buildActivity(SearchProfileActivity.class, next).setup().get();
        ((EditText) search.findViewById(R.id.searchText)).setText("Karen");
        // getWrappedList gives the inner ListView that holds the adapter and handles item clicks.
        ListView list = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) search.findViewById(R.id.list)).getWrappedList();
        // The list fills only after the search request answers, so the test waits until exactly
        // one row is left.
        await(() -> list.getCount() == 1);
        assertEquals("Karen Holt", text(list.getAdapter().getView(0, null, list), R.id.name));
        list.performItemClick(null, 0, 0);
        // Picking the row asks for confirmation in a dialog titled with the name and the number in
        // brackets. Confirming finishes the search screen.
        awaitDialog("Karen Holt (204)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(search.isFinishing());

        // receiveResult hands the search screen's result to the select screen's onActivityResult,
        // as the system would. The select screen then returns the picked participant with the
        // participant role and selects the main event.
        shadowOf(select).receiveResult(next, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ParticipantProfile picked = shadowOf(select).getResultIntent().getParcelableExtra("dk.jaldedex.profile");
        assertEquals("Karen Holt", picked.fullName);
        assertEquals("participant", picked.getRole());
        assertEquals(App.getDataStore().eventId, App.getSelectedEventId());
    }
}
