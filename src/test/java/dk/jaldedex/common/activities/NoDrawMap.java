package dk.jaldedex.common.activities;

import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The map a map fragment hands to onMapReady, for tests: Play services, which draws the map on a
 * device, is not there under Robolectric, so the real GoogleMap gets a delegate that draws
 * nothing and keeps the titles of the markers on the map.
 */
final class NoDrawMap {
    final List<String> markers = new ArrayList<>();
    final GoogleMap map;

    NoDrawMap() {
        CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class, null));
        BitmapDescriptorFactory.zza(delegate(zze.class, null));
        map = new GoogleMap(delegate(IGoogleMapDelegate.class, null));
    }

    private <T> T delegate(Class<T> type, MarkerOptions marker) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            switch (method.getName()) {
                case "addMarker":
                    markers.add(((MarkerOptions) args[0]).getTitle());
                    return delegate(result, (MarkerOptions) args[0]);
                case "clear":
                    markers.clear();
                    return null;
                case "remove":
                    markers.remove(marker.getTitle());
                    return null;
                case "getTitle":
                    return marker.getTitle();
                case "getPosition":
                    return marker.getPosition();
                default:
            }
            if (result.isInterface()) return delegate(result, null);
            if (result == CameraPosition.class) return new CameraPosition(new LatLng(0, 0), 12, 0, 0);
            if (result == boolean.class) return false;
            if (result == float.class) return 0f;
            if (result == int.class) return 0;
            return null;
        }));
    }
}
