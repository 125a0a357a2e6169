/*
 * Carries tunable limits, timeouts and feature switches that components pass to each other as a
 * Parcelable. The switch fields start from boolean resources read through App, so an instance can
 * only be built after App.onCreate has set the application context, and the Parcel constructor
 * runs those initializers too before overwriting them. writeToParcel and the Parcel constructor
 * must keep the same field order. Static helpers build service URLs from Firebase Remote Config
 * values, while the instance getters choose intervals and timeouts from a flag argument or from
 * alternateMode.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

public class AppSettings implements Parcelable {
    /**
     * Android rebuilds instances from a Parcel through this creator, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AppSettings> CREATOR = new Parcelable.Creator() {
        @Override
        public final AppSettings createFromParcel(Parcel source) {
            return new AppSettings(source);
        }

        @Override
        public final AppSettings[] newArray(int size) {
            return new AppSettings[size];
        }
    };
    public int minVersion = 0;
    public int errorCount = 0;
    public int retryCount = 0;
    public int normalPollMs = 1000;
    int normalTimeoutMs = 50000;
    int altTimeoutMs = 20000;
    int fastPollMs = 1000;
    int normalRetryMs = 50000;
    int altRetryMs = 20000;
    public int maxItems = 25;
    public int updateIntervalMs = 1000;
    public int pageSize = 100;
    public int maxResults = 500;
    boolean alternateMode = false;
    int resultOffset = 0;
    int resultCount = 0;
    /**
     * These initializers call App.getResourceBoolean, which dereferences App.appContext;
     * constructing this class before App.onCreate throws NullPointerException.
     */
    boolean validateResults = App.getResourceBoolean(R.bool.config_validateResults);
    boolean updateTracking = App.getResourceBoolean(R.bool.config_updateTracking);
    boolean updateRaceTime = App.getResourceBoolean(R.bool.config_updateRaceTime);
    boolean enableProfileId = App.getResourceBoolean(R.bool.config_enableProfileId);
    boolean enablePreResults = App.getResourceBoolean(R.bool.config_enablePreResults);
    boolean enableWCSearch = App.getResourceBoolean(R.bool.config_enableWCSearch);
    boolean enableLiveWCSearch = App.getResourceBoolean(R.bool.config_enableLiveWCSearch);
    boolean enableAutoSearch = App.getResourceBoolean(R.bool.config_enableAutoSearch);
    boolean enableLiveAutoSearch = App.getResourceBoolean(R.bool.config_enableLiveAutoSearch);
    /**
     * pollLimit and alternateMode are not written to the parcel, so an unparcelled copy has
     * pollLimit 40 and alternateMode false whatever the sender held.
     */
    private int pollLimit = 40;
    private int retryLimit = 3;

    public AppSettings() {
    }

    /**
     * Reads ints in exactly the order writeToParcel writes them, including retryCount before
     * errorCount; a new field must take the same position in both methods.
     */
    public AppSettings(Parcel in) {
        this.minVersion = in.readInt();
        this.retryCount = in.readInt();
        this.errorCount = in.readInt();
        this.normalPollMs = in.readInt();
        this.normalTimeoutMs = in.readInt();
        this.altTimeoutMs = in.readInt();
        this.fastPollMs = in.readInt();
        this.normalRetryMs = in.readInt();
        this.altRetryMs = in.readInt();
        this.maxItems = in.readInt();
        this.updateIntervalMs = in.readInt();
        this.pageSize = in.readInt();
        this.maxResults = in.readInt();
        this.retryLimit = in.readInt();
        this.resultOffset = in.readInt();
        this.resultCount = in.readInt();

        // Pre-sized to nine because readBooleanArray fills a caller-supplied array and fails when
        // its length differs from the written one; the initial values are overwritten.
        boolean[] booleans = {this.validateResults, this.updateTracking, this.updateRaceTime,
                this.enableProfileId, this.enablePreResults, this.enableWCSearch,
                this.enableLiveWCSearch, this.enableAutoSearch, this.enableLiveAutoSearch
        };

        in.readBooleanArray(booleans);

        this.validateResults = booleans[0];
        this.updateTracking = booleans[1];
        this.updateRaceTime = booleans[2];
        this.enableProfileId = booleans[3];
        this.enablePreResults = booleans[4];
        this.enableWCSearch = booleans[5];
        this.enableLiveWCSearch = booleans[6];
        this.enableAutoSearch = booleans[7];
        this.enableLiveAutoSearch = booleans[8];
    }

    /**
     * The apiuser and apikey parameters are appended with "&" directly after the base value, with
     * no "?" added; the key passes through RemoteConfigManager.decryptValue rather than being read
     * as is.
     */
    public static String getApiUrl() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig rc = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        return String.format("%s&apiuser=%s&apikey=%s",
                rc.getString("UL_BASE_URL"),
                rc.getString("UL_APU"),
                RemoteConfigManager.decryptValue("UL_APK"));
    }

    /**
     * Same format as getApiUrl, but with the map user and key entries.
     */
    public static String getMapApiUrl() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig rc = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        return String.format("%s&apiuser=%s&apikey=%s",
                rc.getString("UL_BASE_URL"),
                rc.getString("UL_MAPU"),
                RemoteConfigManager.decryptValue("UL_MAPK"));
    }

    public static String getGpsUrl() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig rc = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        return rc.getString("UL_GPS_URL");
    }

    public static String getCompanyId() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig rc = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        return rc.getString("UL_COMPANY");
    }

    /**
     * With fastPoll true it returns pollLimit (40 by default), otherwise fastPollMs (1000 by
     * default); normalPollMs is not consulted.
     */
    public final int getPollIntervalMs(boolean fastPoll) {
        int intervalMs;
        if (fastPoll) {
            intervalMs = this.pollLimit;
        } else {
            intervalMs = this.fastPollMs;
        }

        return intervalMs;
    }

    /**
     * Non-numeric or null input leaves the current value unchanged, since Integer.parseInt throws
     * NumberFormatException for both.
     */
    public final void setMaxResults(String maxResults) {
        try {
            this.maxResults = Integer.parseInt(maxResults);
        } catch (NumberFormatException ignored) {
        }
    }

    public final int getRetryIntervalMs(boolean forceRestart) {
        int intervalMs;
        if (forceRestart) {
            // forceRestart yields a full day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            intervalMs = (24 * 60 * 60 * 1000);
        } else {
            if (this.alternateMode) {
                intervalMs = this.altRetryMs;
            } else {
                intervalMs = this.normalRetryMs;
            }
        }

        return intervalMs;
    }

    public final void setRetryLimit(String retryLimit) {
        try {
            this.retryLimit = Integer.parseInt(retryLimit);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * "Yes" turns on auto search only and leaves the live flag as it was, "On" turns both on, and
     * any other string turns both off. Matching ignores case; a null value throws
     * NullPointerException.
     */
    public final void setAutoSearchEnabled(String value) {
        if (value.equalsIgnoreCase("Yes")) {
            this.enableAutoSearch = true;
        } else if (value.equalsIgnoreCase("On")) {
            this.enableAutoSearch = true;
            this.enableLiveAutoSearch = true;
        } else {
            this.enableAutoSearch = false;
            this.enableLiveAutoSearch = false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * By default alternateMode gives 20,000 ms, otherwise 50,000 ms.
     */
    public final int getTimeoutMs() {
        if (this.alternateMode) {
            return this.altTimeoutMs;
        } else {
            return this.normalTimeoutMs;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minVersion);
        dest.writeInt(this.retryCount);
        dest.writeInt(this.errorCount);
        dest.writeInt(this.normalPollMs);
        dest.writeInt(this.normalTimeoutMs);
        dest.writeInt(this.altTimeoutMs);
        dest.writeInt(this.fastPollMs);
        dest.writeInt(this.normalRetryMs);
        dest.writeInt(this.altRetryMs);
        dest.writeInt(this.maxItems);
        dest.writeInt(this.updateIntervalMs);
        dest.writeInt(this.pageSize);
        dest.writeInt(this.maxResults);
        dest.writeInt(this.retryLimit);
        dest.writeInt(this.resultOffset);
        dest.writeInt(this.resultCount);
        // Nine values in the order the Parcel constructor unpacks them by index.
        dest.writeBooleanArray(new boolean[]{
                this.validateResults,
                this.updateTracking,
                this.updateRaceTime,
                this.enableProfileId,
                this.enablePreResults,
                this.enableWCSearch,
                this.enableLiveWCSearch,
                this.enableAutoSearch,
                this.enableLiveAutoSearch
        });
    }
}
