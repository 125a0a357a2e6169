/*
 * Builds the home screen by parsing a program XML to find the next upcoming event, then filling
 * that event's title, extra text, images and dates into placeholder tokens in home records parsed
 * from a second XML. Each XML is read from AppConfig's file store when present, otherwise from a
 * bundled raw resource. getCachedEvent loads the event once per activity, so every substitution
 * and the date from getGeofencePendingIntent come from the same row. The login session is loaded
 * at construction, again in onCreate, and after a successful result from the profile screens
 * started with request code 100.
 */
package dk.jaldedex.spartaraces;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import dk.jaldedex.common.activities.HomeActivity;
import dk.jaldedex.common.activities.ProfileLoginActivity;
import dk.jaldedex.common.activities.ProfileViewActivity;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.data.RecordHandler;
import dk.jaldedex.common.data.RecordList;
import dk.jaldedex.common.util.DateUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainActivity extends HomeActivity {

    private Profile session = Profile.loadProfile();

    /**
     * Null until first use; after loading it is never null, since loadEvent falls back to an empty
     * row.
     */
    private ContentRow cachedEvent;

    private ContentRow getCachedEvent() {
        if(cachedEvent == null)
            cachedEvent = loadEvent();
        return cachedEvent;
    }

    /**
     * Returns an empty ContentRow when there are no groups, no row starts after today, or parsing
     * fails.
     */
    private ContentRow loadEvent() {
        try {
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            ContentParser contentParser = new ContentParser();
            xr.setContentHandler(contentParser);

            BufferedInputStream inputStream = AppConfig.openFile(this, "program.xml");
            // A null from openFile selects the bundled program resource; try-with-resources closes
            // whichever stream was chosen.
            try (InputStream input = inputStream != null ? inputStream : getResources().openRawResource(R.raw.program_data)) {
                xr.parse(new InputSource(input));
            }

            // Looks up the content for the language named by the app_language string resource;
            // only that language's first group is searched.
            Language language = ContentParser.getContent().findLanguage(getString(R.string.app_language));
            if(language.groups.size() > 0) {
                ContentGroup group = language.getFirstGroup();
                // The comparison is strict, so a row whose startDate equals this value is skipped.
                Date today = DateUtils.today();
                // First event that starts after today
                for(ContentSection section : group.sections)
                    for(ContentRow row : section.rows)
                        if(row.startDate.after(today))
                            return row;
            }
        } catch(Exception e) {
            System.out.println(e);
        }
        return  new ContentRow();
    }

    /**
     * Tokens for empty values are handled unevenly: [THUMB] and [IMAGE] are always replaced, blank
     * when empty, while [EVENT], [UPEVENT], [EXTRA], [DATE] and [DATEYEAR] stay in the text when
     * their value is empty or the date is null.
     */
    private String replacePlaceholders(String input) {
        if(getCachedEvent().title.length() > 0)
            input = input
                    .replace("[EVENT]", getCachedEvent().title)
                    .replace("[UPEVENT]", getCachedEvent().title.toUpperCase());

        if(getCachedEvent().extra.length() > 0)
            input = input.replace("[EXTRA]",
                    getCachedEvent().extra);

        if(getCachedEvent().thumb.length() > 0)
            input = input.replace("[THUMB]",
                    getCachedEvent().thumb);
        else
            input = input.replace("[THUMB]", "");

        if(getCachedEvent().image.length() > 0)
            input = input.replace("[IMAGE]",
                    getCachedEvent().image);
        else
            input = input.replace("[IMAGE]", "");

        // [DATEYEAR] is still matched after [DATE] is replaced, because "[DATEYEAR]" does not
        // contain the text "[DATE]".
        if(getCachedEvent().startDate != null)
            input = input
                    .replace("[DATE]",
                            DateUtils.formatDayMonthName(getCachedEvent().startDate))
                    .replace("[DATEYEAR]",
                            DateUtils.formatFullDate(getCachedEvent().startDate));

        return input;
    }

    /**
     * Load event information to be shown in home screen.
     */
    @Override
    public final void loadEventInfo() {
        // Starts empty so showEvent still gets a list if reading or parsing throws.
        RecordList records = new RecordList();
        try {
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            RecordHandler recordHandler = new RecordHandler();
            xr.setContentHandler(recordHandler);

            // Same stored-file-then-resource fallback as loadEvent, using the home data.
            BufferedInputStream inputStream = AppConfig.openFile(this, "home.xml");
            try (InputStream input = inputStream != null ? inputStream : getResources().openRawResource(R.raw.home_data)) {
                xr.parse(new InputSource(input));
            }

            records = recordHandler.result;

            // Every text field of every home record goes through the same substitution, including
            // the URL, which is passed through setBackgroundPath.
            for(EventInfo record: records.records) {
                record.textLine1 = replacePlaceholders(record.textLine1);
                record.textLine2 = replacePlaceholders(record.textLine2);
                record.textLine3 = replacePlaceholders(record.textLine3);
                record.setBackgroundPath(replacePlaceholders(record.imageUrl));
            }
        } catch(Exception e) {
            System.out.println(e);
        }

        showEvent(records);
    }

    /**
     * @return The role of the logged in participant as a String.
     */
    @Override
    public final String getProfileKey() {
        return session.getRoles();
    }

    // Handle successful login
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // 100 is the request code used by onProfileButtonClick; other codes go to the superclass.
        if(requestCode == 100) {
            if (responseCode == RESULT_OK) {
                // Reloads the stored profile written by the login or profile screen, then
                // refreshes the profile display and feature buttons.
                session = Profile.loadProfile();
                setProfile(session);
                setupFeatureButtons();
            }
        }
        else
            super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up selected settings
        if(settings.role == 0) {
            settings = new ParticipantProfile(1, App.getDataStore().eventId);
            ParticipantProfile.saveProfile(settings);

            App.setSelectedEventId(settings.profileId);

            // Starts loader 0 with this activity as callback.
            androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
         }
        // Reloaded here so the session reflects any profile saved since the field was initialised.
        session = Profile.loadProfile();
    }

    @Override
    public void onProfileButtonClick(View view) {
        Intent intent;
        // A missing or invalid session opens the login screen; a valid one opens the profile view.
        if(session == null || !session.isValid())
            // Start login if invalid session
            intent = new Intent(this, ProfileLoginActivity.class);
        else // Show session participant profile
            intent = new Intent(this, ProfileViewActivity.class);

        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        // Request code 100 routes the result back to onActivityResult.
        startActivityForResult(intent, 100);

        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    @Override
    public final int stopLocationUpdates() {
        return R.layout.activity_drawer_home;
    }

    @Override
    public final Date getGeofencePendingIntent() {
        // Triggers the lazy event load, so this can be null when the fallback empty row is used.
        return getCachedEvent().startDate;
    }

    @Override
    public final boolean keepActivityOpen() {
        return true;
    }
}
