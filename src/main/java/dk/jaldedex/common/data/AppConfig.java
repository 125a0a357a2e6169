/*
 * Builds the app configuration by parsing a bundled XML resource and an optional previously
 * downloaded config.xml, then picks one of them by comparing version strings, and can carry the
 * result between components as a Parcelable. The static load method runs at startup. It is the
 * only place that discards downloaded files, either after an app update or when the bundled config
 * is at least as new. The inner ConfigLoadTask runs in the background and fetches a newer config
 * plus the content files it names into app-private storage. When every file is fetched, it records
 * the new version in shared preferences and restarts the app, so the next load picks up the
 * downloaded config.xml.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import dk.jaldedex.resources.R;

/**
 * Configuration.
 */
public final class AppConfig implements Parcelable {

    /**
     * Compared as plain strings with String.compareTo, character by character, in three places:
     * between the bundled and downloaded configs, against the stored "config_pref_version"
     * preference, and against a newly downloaded config.
     */
    public String version = "";
	
	public int revision = 0;

    int promptVolume = 0;
    public int eventId = 0;
    public Date updatedAt = null;
    String name = "";

    /**
     * Each URL field below, in an online config, names a file that ConfigLoadTask downloads under
     * a fixed local name; an empty string means the file is not defined and counts as loaded.
     * contactUrl and aboutUrl are carried through the Parcel but are not downloaded.
     */
    String mainUrl = "";
    String menuUrl = "";
    String homeUrl = "";
    String rightMenuUrl = "";
    String trainingUrl = "";
    String programUrl = "";
    String newsUrl = "";
    String socialUrl = "";
    private String contactUrl = "";
    String shareUrl = "";

    private String aboutUrl = "";
    String infoUrl = "";
    String eventUrl = "";
    String videoUrl = "";
    String mapUrl = "";
    String routeUrl = "";
    String annotationsUrl = "";
    String mapOverlayUrl = "";
    String map1RouteUrl = "";
    String map2RouteUrl = "";
    String map3RouteUrl = "";
    String map4RouteUrl = "";
    String map5RouteUrl = "";
    String map1AnnotationsUrl = "";
    String map2AnnotationsUrl = "";
    String map3AnnotationsUrl = "";
    String map4AnnotationsUrl = "";
    String map5AnnotationsUrl = "";
    String map1ImageUrl = "";
    String map2ImageUrl = "";
    String map3ImageUrl = "";
    String map4ImageUrl = "";
    String map5ImageUrl = "";
    String stafetUrl = "";

    /**
     * Written with writeList and read back with readList using the MapPlace class loader, so every
     * element must be a MapPlace.
     */
    public List<MapPlace> places = new ArrayList<>();

    /**
     * Set only by ConfigLoadTask when every defined file was downloaded; onPostExecute restarts
     * the app when it is true. It is not written to the Parcel, so a deserialized copy always has
     * false.
     */
    boolean updated = false;

    /**
     * Constructor.
     */
    public AppConfig() {
    }

 /**
     * Loads configuration.
     * @param context context object
     * @return loaded configuration or the default configuration.
     */
    
    public static AppConfig load(Context context) {
        // Holds the downloaded config until the checks below either keep it or replace it with
        // localConfig.
        AppConfig config = null;
        // Stays null if parsing the bundled resource throws, and is then returned as is whenever
        // no downloaded config survives.
        AppConfig localConfig = null;
        
        try {
            //Get configuration from resource file
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            ConfigXmlHandler configXmlHandler = new ConfigXmlHandler();
            xr.setContentHandler(configXmlHandler);
            xr.parse(new InputSource(context.getResources().openRawResource(R.raw.config)));
            // The result is read from ConfigXmlHandler through a static call after parsing, not
            // from the handler instance created above.
            localConfig = ConfigXmlHandler.getConfig();
            
        } catch (Exception e) {
        	System.out.println(e);
        }
        
        try {
        	//Get configuration from downloaded xml config file.
            BufferedInputStream cfgFile = openFile(context, "config.xml");
            if (cfgFile != null) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // This file came from the network, so the parser is told not to resolve external
                // general or parameter entities.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                ConfigXmlHandler configXmlHandler = new ConfigXmlHandler();
                xr.setContentHandler(configXmlHandler);
                xr.parse(new InputSource(cfgFile));
                config = ConfigXmlHandler.getConfig();
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
          
        try {
        	//If the app was updated, cached files are deleted, the stored config version is removed and the bundled config is used.
        	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int appVersion = pInfo.versionCode;
            SharedPreferences prefs = App.getPrefs();
            //Force update
            if (appVersion > prefs.getInt("config_pref_app_version", 0)) {
                deleteCachedFiles(context);
                config = null;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("config_pref_app_version", appVersion);
                editor.remove("config_pref_version");
                //Commit and do not do anything async.
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e1) { 
        	// If the package lookup fails, the update check is skipped and the downloaded config,
        	// if any, is still considered below.
        	System.out.println(e1);
        }
        
        //If we have a downloaded config
        if (config != null) {
        	//Bundled config is at least as new: delete downloaded files and use the bundled config.
            if (localConfig.version.compareTo(config.version) >= 0) {
                deleteCachedFiles(context);
                SharedPreferences.Editor editor = App.getPrefs().edit();
                editor.remove("config_pref_version");
                editor.commit();
                config = localConfig;
            }
        } else {
            // Reached when nothing was downloaded or when the app update branch discarded it.
            config = localConfig;
        }

        return config;
    }

    /**
     * Util: Open and read file into a input stream.
     * @param context context object 
     * @param name file name
     * @return input stream object or null if file not found.
     */
    public static BufferedInputStream openFile(Context context, String name) {
        // The stream is handed to the caller open and unread; a missing file is reported as null,
        // not as an exception.
        try {
            FileInputStream fis = context.openFileInput(name);
            return new BufferedInputStream(fis);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Delete cached files.
     * @param context object
     */
    private static void deleteCachedFiles(Context context) {
        // These names match the targets written by ConfigLoadTask.downloadFile, so a file added to
        // the download list must also be added here to be removed on an app update or version
        // rollback.
        context.deleteFile("config.xml");
        context.deleteFile("main.xml");
        context.deleteFile("event.xml");
        context.deleteFile("home.xml");
        context.deleteFile("menu.xml");
        context.deleteFile("rightmenu.xml");
        context.deleteFile("training.xml");
        context.deleteFile("program.xml");
        context.deleteFile("post.xml");
        context.deleteFile("info.xml");
        context.deleteFile("news.xml");
        context.deleteFile("social.xml");
        context.deleteFile("share.xml");
        context.deleteFile("video.xml");
        context.deleteFile("map.xml");
        context.deleteFile("stafet.csv");
        context.deleteFile("route.csv");
        context.deleteFile("map1_route.csv");
        context.deleteFile("map2_route.csv");
        context.deleteFile("map3_route.csv");
        context.deleteFile("map4_route.csv");
        context.deleteFile("map5_route.csv");
        context.deleteFile("annotations.csv");
        context.deleteFile("map1_annotations.csv");
        context.deleteFile("map2_annotations.csv");
        context.deleteFile("map3_annotations.csv");
        context.deleteFile("map4_annotations.csv");
        context.deleteFile("map5_annotations.csv");
        context.deleteFile("map_overlay.png");
        context.deleteFile("map1_image.png");
        context.deleteFile("map2_image.png");
        context.deleteFile("map3_image.png");
        context.deleteFile("map4_image.png");
        context.deleteFile("map5_image.png");
    }

    /**
     * Implement Parcelable.
     * @return zero, not used
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Implement Parcelable.
     * @param dest package container
     * @param flags ignored
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in AppConfig(Parcel) exactly. It differs
        // from the field declaration order, for example mapOverlayUrl comes right after mapUrl, so
        // both methods must change together. The updated flag is not written.
        dest.writeString(version);
        dest.writeInt(revision);
        dest.writeInt(promptVolume);
        dest.writeInt(eventId);
        // writeValue is used because the Date may be null.
        dest.writeValue(updatedAt);
        dest.writeString(name);
        dest.writeString(mainUrl);
        dest.writeString(menuUrl);
        dest.writeString(homeUrl);
        dest.writeString(rightMenuUrl);
        dest.writeString(trainingUrl);
        dest.writeString(programUrl);
        dest.writeString(newsUrl);
        dest.writeString(socialUrl);
        dest.writeString(contactUrl);
        dest.writeString(shareUrl);
        dest.writeString(aboutUrl);
        dest.writeString(infoUrl);
        dest.writeString(eventUrl);
        dest.writeString(videoUrl);
        dest.writeString(mapUrl);
        dest.writeString(mapOverlayUrl);
        dest.writeString(routeUrl);
        dest.writeString(annotationsUrl);
        dest.writeString(stafetUrl);
        dest.writeString(map1RouteUrl);
        dest.writeString(map2RouteUrl);
        dest.writeString(map3RouteUrl);
        dest.writeString(map4RouteUrl);
        dest.writeString(map5RouteUrl);
        dest.writeString(map1AnnotationsUrl);
        dest.writeString(map2AnnotationsUrl);
        dest.writeString(map3AnnotationsUrl);
        dest.writeString(map4AnnotationsUrl);
        dest.writeString(map5AnnotationsUrl);
        dest.writeString(map1ImageUrl);
        dest.writeString(map2ImageUrl);
        dest.writeString(map3ImageUrl);
        dest.writeString(map4ImageUrl);
        dest.writeString(map5ImageUrl);
        dest.writeList(places);
    }

    /**
     * Async task for loading app online configuration.
     */
    final class ConfigLoadTask extends AsyncTask<AppConfig, String, AppConfig> {

        /**
         * Used to open and write files in app-private storage for both reading back config.xml and
         * saving downloads.
         */
        Context context;

        /**
        * Constructor.
        * @param pcontext context object
        */
        public ConfigLoadTask(Context pcontext) {
            this.context = pcontext;
        }

        /**
         * Runs off the main thread. The first argument is the config currently in use; it is
         * returned unchanged when no newer online config is found or when any step throws.
         */
        @Override
        protected final AppConfig doInBackground(AppConfig... params) {
            return loadConfig(params);
        }

        private AppConfig loadConfig(AppConfig... params) {
            AppConfig config = null;
            if (params != null) {
                // Only the first argument is used; extra arguments are ignored.
                config = params[0]; //local config
            }
            try {
                //Get configuration from the urls in remote config.

                FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                String url = firebaseRemoteConfig.getString("BL_CFG1_URL");
                // The second remote config URL is tried only if the first download fails, because
                // of the short-circuit ||; both write to the same local config.xml, replacing any
                // earlier copy.
                if (downloadFile(url, "config.xml") || downloadFile(firebaseRemoteConfig.getString("BL_CFG2_URL"), "config.xml")) {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    ConfigXmlHandler configXmlHandler = new ConfigXmlHandler();
                    xr.setContentHandler(configXmlHandler);
                    // Reads back the config.xml just written by downloadFile.
                    BufferedInputStream cfgFile = openFile(context, "config.xml");
                    xr.parse(new InputSource(cfgFile));
                    AppConfig onlineConfig = ConfigXmlHandler.getConfig();

                    SharedPreferences prefs = App.getPrefs();
                    // The version stored after the last complete download wins; when it is
                    // missing, for example after load removed it, the version of the config passed
                    // in is used.
                    String version = prefs.getString("config_pref_version", config.version);
                    new StringBuilder("Local config: ").append(version).append(" online config: ").append(onlineConfig.version);

                    String newVersion = onlineConfig.version;

                    // Only a strictly greater version triggers a download of content files.
                    // Example: stored "1.2" and online "1.3" proceeds, while online "1.2" falls
                    // through and the passed-in config is returned.
                    if (newVersion.compareTo(version) > 0) {

                        new StringBuilder("New Config Version: ").append(newVersion).append(" (").append(version).append(")");

                        //Only loads files that are defined in config file.
                        int loaded = 0;
                        int n = 0;
                        // An empty URL counts as loaded without a network call; otherwise the file
                        // is fetched and saved under the fixed name given.
                        if (onlineConfig.mainUrl.length() == 0 || downloadFile(onlineConfig.mainUrl, "main.xml")) loaded++; n++;
                        if (onlineConfig.menuUrl.length() == 0 || downloadFile(onlineConfig.menuUrl, "menu.xml")) loaded++; n++;
                        if (onlineConfig.homeUrl.length() == 0 || downloadFile(onlineConfig.homeUrl, "home.xml")) loaded++; n++;
                        if (onlineConfig.rightMenuUrl.length() == 0 || downloadFile(onlineConfig.rightMenuUrl, "rightmenu.xml")) loaded++; n++;
                        if (onlineConfig.eventUrl.length() == 0 || downloadFile(onlineConfig.eventUrl, "event.xml")) loaded++; n++;
                        if (onlineConfig.trainingUrl.length() == 0 || downloadFile(onlineConfig.trainingUrl, "training.xml")) loaded++; n++;
                        if (onlineConfig.programUrl.length() == 0 || downloadFile(onlineConfig.programUrl, "program.xml")) loaded++; n++;
                        if (onlineConfig.socialUrl.length() == 0 || downloadFile(onlineConfig.socialUrl, "social.xml")) loaded++; n++;
                        if (onlineConfig.shareUrl.length() == 0 || downloadFile(onlineConfig.shareUrl, "share.xml")) loaded++; n++;
                        if (onlineConfig.newsUrl.length() == 0 || downloadFile(onlineConfig.newsUrl, "news.xml")) loaded++; n++;
                        if (onlineConfig.infoUrl.length() == 0 || downloadFile(onlineConfig.infoUrl, "info.xml")) loaded++; n++;
                        if (onlineConfig.videoUrl.length() == 0 || downloadFile(onlineConfig.videoUrl, "video.xml")) loaded++; n++;
                        if (onlineConfig.mapUrl.length() == 0 || downloadFile(onlineConfig.mapUrl, "map.xml")) loaded++; n++;
                        if (onlineConfig.routeUrl.length() == 0 || downloadFile(onlineConfig.routeUrl, "route.csv")) loaded++; n++;
                        if (onlineConfig.annotationsUrl.length() == 0 || downloadFile(onlineConfig.annotationsUrl, "annotations.csv")) loaded++; n++;
                        if (onlineConfig.stafetUrl.length() == 0 || downloadFile(onlineConfig.stafetUrl, "stafet.csv")) loaded++; n++;
                        if (onlineConfig.mapOverlayUrl.length() == 0 || downloadFile(onlineConfig.mapOverlayUrl, "map_overlay.png")) loaded++; n++;
                        if (onlineConfig.map1RouteUrl.length() == 0 || downloadFile(onlineConfig.map1RouteUrl, "map1_route.csv")) loaded++; n++;
                        if (onlineConfig.map2RouteUrl.length() == 0 || downloadFile(onlineConfig.map2RouteUrl, "map2_route.csv")) loaded++; n++;
                        if (onlineConfig.map3RouteUrl.length() == 0 || downloadFile(onlineConfig.map3RouteUrl, "map3_route.csv")) loaded++; n++;
                        if (onlineConfig.map4RouteUrl.length() == 0 || downloadFile(onlineConfig.map4RouteUrl, "map4_route.csv")) loaded++; n++;
                        if (onlineConfig.map5RouteUrl.length() == 0 || downloadFile(onlineConfig.map5RouteUrl, "map5_route.csv")) loaded++; n++;
                        if (onlineConfig.map1AnnotationsUrl.length() == 0 || downloadFile(onlineConfig.map1AnnotationsUrl, "map1_annotations.csv")) loaded++; n++;
                        if (onlineConfig.map2AnnotationsUrl.length() == 0 || downloadFile(onlineConfig.map2AnnotationsUrl, "map2_annotations.csv")) loaded++; n++;
                        if (onlineConfig.map3AnnotationsUrl.length() == 0 || downloadFile(onlineConfig.map3AnnotationsUrl, "map3_annotations.csv")) loaded++; n++;
                        if (onlineConfig.map4AnnotationsUrl.length() == 0 || downloadFile(onlineConfig.map4AnnotationsUrl, "map4_annotations.csv")) loaded++; n++;
                        if (onlineConfig.map5AnnotationsUrl.length() == 0 || downloadFile(onlineConfig.map5AnnotationsUrl, "map5_annotations.csv")) loaded++; n++;
                        if (onlineConfig.map1ImageUrl.length() == 0 || downloadFile(onlineConfig.map1ImageUrl, "map1_image.png")) loaded++; n++;
                        if (onlineConfig.map2ImageUrl.length() == 0 || downloadFile(onlineConfig.map2ImageUrl, "map2_image.png")) loaded++; n++;
                        if (onlineConfig.map3ImageUrl.length() == 0 || downloadFile(onlineConfig.map3ImageUrl, "map3_image.png")) loaded++; n++;
                        if (onlineConfig.map4ImageUrl.length() == 0 || downloadFile(onlineConfig.map4ImageUrl, "map4_image.png")) loaded++; n++;
                        if (onlineConfig.map5ImageUrl.length() == 0 || downloadFile(onlineConfig.map5ImageUrl, "map5_image.png")) loaded++; n++;

                        // Example: 32 entries with one failed download gives loaded 31 and n 32,
                        // so the new version is not stored and updated stays false. The files that
                        // did download stay on disk, and the next run still sees the old stored
                        // version and tries again.
                        if (loaded == n) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("config_pref_version", newVersion);
                            editor.commit();

                            onlineConfig.updated = true;
                        }
                        // The online config is returned even after a partial download; only the
                        // updated flag tells the two outcomes apart.
                        return onlineConfig;
                    }
                }
            } catch (Exception e) {
            	System.out.println(e);
            }
            // Reached when neither config URL downloaded, the online version is not newer, or an
            // exception was caught.
            return config;
        }
        
        /**
         * Util: Download file.
         * @param urlString url
         * @param target target file name
         * @return true if successful otherwise false
         */
        private boolean downloadFile(String urlString, String target) {
            boolean ok = false;
            try {
                // Every "[LANG]" placeholder in the URL is replaced with the app_language string
                // resource. Example: ".../[LANG]/main.xml" with language value "xx" becomes
                // ".../xx/main.xml".
                urlString = urlString.replace("[LANG]", App.getResourceString(R.string.app_language));

                new StringBuilder("Loading config: ").append(urlString).append(" to: ").append(target);

                URL url = new URL(urlString);
                // This first connection is used only to read the content length; the data itself
                // is read through a second connection opened by url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();

                int fileLength = connection.getContentLength();
                // Only an explicit length of 0 is rejected; an unknown length of -1 still proceeds
                // to the copy.
                if (fileLength == 0) {
                    return false;
                }
                InputStream input = new BufferedInputStream(url.openStream());
                // MODE_PRIVATE replaces any existing file of that name in app-private storage.
                OutputStream output = context.openFileOutput(target, Context.MODE_PRIVATE);
                
                byte data[] = new byte[1024];
                int count;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Set only after both streams are closed, so any exception while connecting,
                // reading or writing leaves the result false.
                ok = true;

            } catch (Exception e) {
            	System.out.println(e);
            }
            return ok;
        }
        
        @Override
        protected final void onPostExecute(AppConfig config) {
            // Runs on the main thread after doInBackground; a null result or an incomplete
            // download leaves the app running.
            if (config != null && config.updated) {
                App.restartApp();
            }
        }
    }

    /**
     * Required by Parcelable.
     */
    public static final Parcelable.Creator<AppConfig> CREATOR = new Parcelable.Creator<AppConfig>() {

        // Rebuilds the config through the deserializing constructor, which reads fields in the
        // order writeToParcel wrote them.
        public AppConfig createFromParcel(Parcel in) {
            return new AppConfig(in);
        }

        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    /**
     * Deserializing constructor.
     * @param in Parcel reference
     */
    public AppConfig(Parcel in) {
        // Mirrors writeToParcel field for field; a change in one order without the other shifts
        // every later value.
        version = in.readString();
        revision = in.readInt();
        promptVolume = in.readInt();
        eventId = in.readInt();
        // readValue returns null when a null Date was written.
        updatedAt = (Date) in.readValue(Date.class.getClassLoader());
        name = in.readString();
        mainUrl = in.readString();
        menuUrl = in.readString();
        homeUrl = in.readString();
        rightMenuUrl = in.readString();
        trainingUrl = in.readString();
        programUrl = in.readString();
        newsUrl = in.readString();
        socialUrl = in.readString();
        contactUrl = in.readString();
        shareUrl = in.readString();
        aboutUrl = in.readString();
        infoUrl = in.readString();
        eventUrl = in.readString();
        videoUrl = in.readString();
        mapUrl = in.readString();
        mapOverlayUrl = in.readString();
        routeUrl = in.readString();
        annotationsUrl = in.readString();
        stafetUrl = in.readString();
        map1RouteUrl = in.readString();
        map2RouteUrl = in.readString();
        map3RouteUrl = in.readString();
        map4RouteUrl = in.readString();
        map5RouteUrl = in.readString();
        map1AnnotationsUrl = in.readString();
        map2AnnotationsUrl = in.readString();
        map3AnnotationsUrl = in.readString();
        map4AnnotationsUrl = in.readString();
        map5AnnotationsUrl = in.readString();
        map1ImageUrl = in.readString();
        map2ImageUrl = in.readString();
        map3ImageUrl = in.readString();
        map4ImageUrl = in.readString();
        map5ImageUrl = in.readString();

        // places already holds an empty ArrayList from its initializer, so readList appends the
        // parcelled places to it.
        in.readList(places, MapPlace.class.getClassLoader());
    }

}
