/*
 * Stand-in for Google Play services, the phone's services app, which is not on these machines:
 * its availability check. Joined through src/test/resources/robolectric.properties.
 */
package stubplay;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services is present (result 0) unless a test sets {@link #result}. Its "remote context",
 * where the library looks for the map's implementation (CreatorImpl), is the app's own.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServicesUtil {
    public static int result = ConnectionResult.SUCCESS;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        return result;
    }

    @Implementation
    protected static Context getRemoteContext(Context context) {
        return result == ConnectionResult.SUCCESS ? context.getApplicationContext() : null;
    }
}
