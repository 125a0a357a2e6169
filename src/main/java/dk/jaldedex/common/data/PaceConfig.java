/*
 * Reads pace-calculator settings from Firebase Remote Config when constructed. Titles and
 * distances come from comma-separated strings, and the numeric limits and defaults are read as
 * longs and narrowed to int. parseDistance turns one distances entry into an int, and
 * getSelectedDistance applies it to defaultSegment.
 */
package dk.jaldedex.common.data;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.util.RemoteConfigManager;

public final class PaceConfig {

    public String[] titles = new String[0];
    private String[] distances = new String[0];

    public int defaultSegment = 0;

    public int minDistance = 0;
    public int maxDistance = 0;
    public int defaultTime = 0;

    public int minPace = 0;
    public int maxPace = 0;

    public PaceConfig() {
        titles = FirebaseRemoteConfig.getInstance().getString("BL_PACE_TITLES").split(",");
        distances = FirebaseRemoteConfig.getInstance().getString("BL_PACE_DISTANCES").split(",");

        defaultSegment = (int)RemoteConfigManager.getRemoteLong("BL_PACE_DEFAULT_SEGMENT");
        defaultTime = (int)RemoteConfigManager.getRemoteLong("BL_PACE_DEFAULT_TIME");

        minDistance = (int)RemoteConfigManager.getRemoteLong("BL_PACE_MIN_DISTANCE");
        maxDistance = (int)RemoteConfigManager.getRemoteLong("BL_PACE_MAX_DISTANCE");

        minPace = (int)RemoteConfigManager.getRemoteLong("BL_PACE_MIN_PACE");
        maxPace = (int)RemoteConfigManager.getRemoteLong("BL_PACE_MAX_PACE");
    }

    /**
     * Get the distance of the default segment
     * @return distance
     */
    public final int getSelectedDistance() {
        return parseDistance(defaultSegment);
    }

    /**
     * Returns 1000 when the entry is not an integer. Integer.parseInt does not trim, so for "5000,
     * 10000" index 1 is " 10000" and yields 1000. An empty remote string splits into one empty
     * entry, which also yields 1000. An index past the array throws, since only
     * NumberFormatException is caught.
     */
    public final int parseDistance(final int index) {

        int distance = 1000;

        try {
            distance = Integer.parseInt(distances[index]);
        } catch (final NumberFormatException e) {
            System.out.println("Could not parse " + e);
        }

        return distance;
    }

}
