/*
 * Holds process-wide state as static fields behind static getters and setters, set up in onCreate,
 * which stores the application context that most helpers read through App.appContext. Settings
 * come from the AppConfig returned by getDataStore, small values persist in a private
 * SharedPreferences file, and the event list is parsed lazily from XML on first request. The
 * instance also observes the process lifecycle: coming to the foreground may fetch remote config
 * and reloads an already loaded AppConfig in a ConfigLoadTask.
 */
package dk.jaldedex.common.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

/**
 * Application base class
 */
public class App extends android.app.Application implements androidx.lifecycle.LifecycleObserver {
    static boolean debugEnabled;
    /**
     * Set in onCreate; the resource, preference and file helpers dereference it, so they throw
     * NullPointerException if called before App.onCreate has run.
     */
    static Context appContext;

    protected static String logTag = "RunApp";
    /**
     * Base name shared by the preferences file, with "Prefs" appended, and the cache subdirectory;
     * changing it makes previously stored preferences unreachable under the new file name.
     */
    protected static String prefsName = "RunApp";

    private static String packageName;
    private static AppConfig dataStore;
    private static MapPlace eventInfo;
    private static EventList eventDocument;
    private static Event currentEvent;
    private static int selectedEventId;
    private static int sessionCount;
    private static Date lastUpdate;
    private static int resultCode;
    private static boolean cachedFlag;

    public static Context getAppContext() {
        return App.appContext;
    }

    public static String getResourceString(int resId) {
        return App.appContext.getResources().getString(resId);
    }

    public static void setCurrentEvent(Event event) {
        App.currentEvent = event;
    }

    public static void setEventDocument(EventList document) {
        App.eventDocument = document;
    }

    public static void setDefaultImageUrl(String imageUrl) {
        SharedPreferences.Editor prefsEdit = App.getPrefs().edit();
        prefsEdit.putString("dk.jaldedex.default_image_url", imageUrl);
        prefsEdit.commit();
    }

    public static Boolean getResourceBoolean(int resId) {
        return App.appContext.getResources().getBoolean(resId);
    }

    public static Locale getAppLocale() {
        String lang = getResourceString(R.string.app_language);
        String region = getResourceString(R.string.app_language);
        return new Locale(lang, region);
    }

    public static SharedPreferences getPrefs() {
        String baseName = "Prefs";
        // With the default prefsName the file is named RunAppPrefs; the selected event id and
        // default image URL live here.
        return App.appContext.getSharedPreferences(prefsName + baseName, Context.MODE_PRIVATE);
    }

    public static XmlResourceParser getResourceXml(int resId) {
        return App.appContext.getResources().getXml(resId);
    }

    public static String getCacheDirPath() {
        return App.appContext.getExternalCacheDir() + File.separator + prefsName;
    }

    public static void setSelectedEventId(int eventId) {
        App.selectedEventId = eventId;
        SharedPreferences.Editor prefsEdit = App.getPrefs().edit();
        // Updates the memory copy and the stored copy together, so getSelectedEventId returns the
        // new id without reading preferences again.
        prefsEdit.putInt("dk.jaldedex.selected_event_id", eventId);
        prefsEdit.commit();
    }

    public static String getLogTag() {
        return App.logTag;
    }

    public static void setResultCode(int code) {
        // Stamps the time the code was set so getResultCode can reset it to 0 later.
        App.lastUpdate = new Date();
        App.resultCode = code;
    }

    public static boolean isDebugEnabled() {
        return App.debugEnabled;
    }

    public static AppConfig getDataStore() {
        // Loaded on first use and then cached for the process; onAppForegrounded refreshes this
        // same instance in place.
        if (App.dataStore == null) {
            App.dataStore = AppConfig.load(App.appContext);
        }
        return App.dataStore;
    }

    /**
     * Schedules this package's MainActivity to launch about 100 ms from now through AlarmManager,
     * then ends the process with System.exit, so the activity starts in a fresh process with all
     * static fields reset. FLAG_CANCEL_CURRENT replaces any earlier pending restart with the same
     * request code.
     */
    public static void restartApp() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(App.packageName, App.packageName + ".MainActivity"));
        PendingIntent mPendingIntent = PendingIntent.getActivity(App.appContext, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) App.appContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Picks a place from AppConfig.places in three steps: the one whose id equals
     * getSelectedEventId, else the one whose id equals AppConfig.eventId, else the first. With
     * place ids 3 and 7, a selected id of 0 and eventId 7, the first loop finds nothing and the
     * second returns place 7. Returns null when the list is empty or any exception is thrown.
     */
    public static MapPlace getSelectedEventInfo() {
        MapPlace events = null;
        try {
            AppConfig dataStore = App.getDataStore();
            int eventId = App.getSelectedEventId();
            if (dataStore.places.size() > 0) {
                for (MapPlace event : dataStore.places) {
                    if (event.id == eventId) {
                        return event;
                    }
                }

                if (dataStore.places.size() > 0) {
                    for (MapPlace event : dataStore.places) {
                        if (event.id == dataStore.eventId) {
                            return event;
                        }
                    }
                    return dataStore.places.get(0);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return events;
    }

    /**
     * Prefers an event.xml file from AppConfig.openFile and falls back to the bundled raw resource
     * when that returns null. On any failure the error is logged and the field stays null, so the
     * next call parses again.
     */
    public static EventList getEventDocument() {
        if (App.eventDocument == null) {
            try {
                SAXParserFactory saxPF = SAXParserFactory.newInstance();
                SAXParser saxP = saxPF.newSAXParser();
                XMLReader xmlR = saxP.getXMLReader();

                EventDataParser eventParser = new EventDataParser();
                xmlR.setContentHandler(eventParser);

                InputStream inputStream = AppConfig.openFile(App.appContext, "event.xml");
                try {
                    if (inputStream != null) {
                        xmlR.parse(new InputSource(inputStream));
                    } else {
                        inputStream = App.appContext.getResources().openRawResource(R.raw.event_data);
                        xmlR.parse(new InputSource(inputStream));
                    }
                } finally {
                    // inputStream is reassigned in the else branch, so this also closes the raw
                    // resource stream.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception closeEx) {
                            // ignore close failure
                        }
                    }
                }
                App.eventDocument = eventParser.dataSet;
            } catch (Exception ex) {
                Log.e(App.logTag, "Failed to load event document", ex);
            }
        }
        return App.eventDocument;
    }

    public static Event getDefaultEvent() {
        App.getEventDocument();
        if (App.eventDocument == null) {
            return null;
        }
        return App.eventDocument.findById(App.getDataStore().eventId);
    }

    public static int getSelectedEventId() {
        // 0 doubles as "not yet loaded", so a stored id of 0 is re-read from preferences on every
        // call.
        if (App.selectedEventId == 0) {
            App.selectedEventId = App.getPrefs().getInt("dk.jaldedex.selected_event_id", 0);
        }
        return App.selectedEventId;
    }

    public static Date getLastUpdate() {
        return App.getDataStore().updatedAt;
    }

    public static Event getCurrentEvent() {
        return App.currentEvent;
    }

    public static int getResultCode() {
        // Before any setResultCode call lastUpdate is null and the stored code is returned
        // unchanged; afterwards the code drops to 0 once DateUtils.toRoundedSeconds of its
        // timestamp falls below -20.
        if (App.lastUpdate != null && DateUtils.toRoundedSeconds(App.lastUpdate) < -20) {
            App.resultCode = 0;
        }
        return App.resultCode;
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        AnalyticsLogger.logResume();
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        // Remote config is refetched, with a 3600-second argument, only when the "TEST" key holds
        // a non-empty value.
        if (!StringUtils.isEmpty(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("TEST"))) {
            RemoteConfigManager.fetchConfig(3600L);
        }

        // Only an AppConfig that was already loaded is refreshed; otherwise getDataStore loads one
        // later on demand.
        if (App.dataStore != null) {
            App.dataStore.new ConfigLoadTask(this).execute(new AppConfig[]{App.dataStore});
        }
    }

    public static int getSessionCount() {
        return App.sessionCount;
    }

    /** Sets the total course length in metres (the last route point's order). */
    public static void setSessionCount(int length) {
        App.sessionCount = length;
    }

    public static String getDefaultImageUrl() {
        return App.getPrefs().getString("dk.jaldedex.default_image_url", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because the static helpers read this field.
        App.appContext = this;
        App.packageName = this.getPackageName();

        // The false argument applies the XML defaults only if they were never applied, so values
        // the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
}
