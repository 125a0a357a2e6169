/*
 * Stand-in for Google Play services, the phone's services app, which is not on these machines:
 * the map's implementation behind play-services-maps (reached through
 * com.google.android.gms.maps.internal.CreatorImpl). It draws nothing; it keeps what the app puts
 * on the map and answers what the app asks back, and calls the app's map callbacks as a device does.
 */
package stubplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One map: its markers, shapes (polylines, overlays, circles), camera, map type and listeners. */
public final class StandInMap implements InvocationHandler {
    /** The map handed last to a screen of the app. */
    public static StandInMap last;

    private final Map<zzt, MarkerOptions> markers = new LinkedHashMap<>();
    public final List<Object> shapes = new ArrayList<>();
    public final Map<String, Object> listeners = new HashMap<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public int mapType = 1;
    final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this);

    /** The markers on the map, as the app's Marker objects. */
    public List<Marker> markers() {
        List<Marker> list = new ArrayList<>();
        for (zzt marker : markers.keySet()) list.add(new Marker(marker));
        return list;
    }

    /** A tap on the info window of the marker with this title, handed to the app's listener. */
    public void clickInfoWindow(String title) throws android.os.RemoteException {
        for (Map.Entry<zzt, MarkerOptions> marker : markers.entrySet()) {
            if (title.equals(marker.getValue().getTitle())) {
                ((com.google.android.gms.maps.internal.zzab) listeners.get("setOnInfoWindowClickListener")).zze(marker.getKey());
                return;
            }
        }
        throw new IllegalArgumentException("no marker " + title);
    }

    /** Play services' map creator: map fragments and views, the camera-update and icon factories. */
    public static zze creator() {
        return proxy(zze.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "zzc": return view(null);
                case "zze": return proxy(method.getReturnType(), (p, m, a) -> ObjectWrapper.wrap(new Object[] {m.getName(), a}));
                case "zzf": return proxy(method.getReturnType(), (p, m, a) -> ObjectWrapper.wrap(a == null ? null : a[0]));
                default:
                    return args != null && args.length == 2 && args[1] instanceof com.google.android.gms.maps.GoogleMapOptions
                            ? view((Context) ObjectWrapper.unwrap((IObjectWrapper) args[0])) : null;
            }
        });
    }

    /** A map fragment's or map view's delegate: a blank view, and the map handed on when asked. */
    private static Object view(Context context) {
        StandInMap map = new StandInMap();
        Class<?> type = context == null ? com.google.android.gms.maps.internal.IMapFragmentDelegate.class
                : com.google.android.gms.maps.internal.IMapViewDelegate.class;
        return proxy(type, (proxy, method, args) -> {
            switch (method.getName()) {
                case "onCreateView":
                    LayoutInflater inflater = (LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    return ObjectWrapper.wrap(new FrameLayout(inflater.getContext()));
                case "getView": return ObjectWrapper.wrap(new FrameLayout(context));
                case "getMap": return map.delegate;
                case "isReady": return true;
                case "getMapAsync":
                    later(() -> map.handTo((zzap) args[0]));
                    return null;
                default: return null;
            }
        });
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        switch (name) {
            case "addMarker":
                zzt marker = proxy(zzt.class, new Element((MarkerOptions) args[0]));
                markers.put(marker, (MarkerOptions) args[0]);
                return marker;
            case "addPolyline": case "addPolygon": case "addGroundOverlay": case "addCircle": case "addTileOverlay":
                shapes.add(args[0]);
                return proxy(method.getReturnType(), new Element(args[0]));
            case "clear":
                markers.clear();
                shapes.clear();
                return null;
            case "getCameraPosition": return camera;
            // Every camera update takes effect at once, and an animation's callback gets onFinish
            // straight away. The real map animates over time, reports onFinish at the end, and may
            // call onCancel.
            case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                if (args[args.length - 1] instanceof zzc) ((zzc) args[args.length - 1]).onFinish();
                return null;
            case "getMapType": return mapType;
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            // These zoom limits are fixed here, whereas the real map's limits depend on the map
            // type and the area shown.
            case "getMaxZoomLevel": return 21f;
            case "getMinZoomLevel": return 2f;
            // Every UiSettings getter answers false or zero and every setter is dropped, so the
            // map never reports what the app switched on, nor the real defaults.
            case "getUiSettings": return proxy(method.getReturnType(), (p, m, a) -> defaultValue(m.getReturnType()));
            case "setOnMapLoadedCallback":
                later(() -> ((com.google.android.gms.maps.internal.zzal) args[0]).onMapLoaded());
                return null;
            case "getMapAsync":
                later(() -> handTo((zzap) args[0]));
                return null;
            default:
                if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter")) listeners.put(name, args[0]);
                return defaultValue(method.getReturnType());
        }
    }

    private void handTo(zzap callback) throws android.os.RemoteException {
        last = this;
        callback.zza(delegate);
    }

    /** A camera update made by the camera-update factory: its method's name and arguments. */
    private void move(Object[] update) {
        Object[] args = (Object[]) update[1];
        LatLng target = camera.target;
        float zoom = camera.zoom;
        switch ((String) update[0]) {
            case "newCameraPosition": camera = (CameraPosition) args[0]; return;
            case "newLatLng": target = (LatLng) args[0]; break;
            case "newLatLngZoom": target = (LatLng) args[0]; zoom = (Float) args[1]; break;
            // Bounds only recentre the camera, and their padding is ignored, whereas the real map
            // also picks the zoom that fits the bounds in the view.
            case "newLatLngBounds": case "newLatLngBoundsWithSize": target = ((LatLngBounds) args[0]).getCenter(); break;
            case "zoomIn": zoom++; break;
            case "zoomOut": zoom--; break;
            case "zoomTo": zoom = (Float) args[0]; break;
            case "zoomBy": case "zoomByWithFocus": zoom += (Float) args[0]; break;
            // Other updates, such as scrollBy, leave target and zoom as they were, whereas the
            // real map pans the camera for them.
            default:
        }
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
    }

    /** A marker or shape on the map: its options hold what the app sets, and answer what it asks. */
    private final class Element implements InvocationHandler {
        final Object options;
        Object tag;
        boolean infoWindowShown;

        Element(Object options) {
            this.options = options;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "remove":
                    markers.remove(proxy);
                    shapes.remove(options);
                    return null;
                case "getId": return "e" + System.identityHashCode(proxy);
                case "zzj": return args == null ? System.identityHashCode(proxy) : proxy == args[0];
                case "zzg":
                    if (options instanceof MarkerOptions) ((MarkerOptions) options).icon(new BitmapDescriptor((IObjectWrapper) args[0]));
                    return null;
                case "zze":
                    if (options instanceof MarkerOptions) tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    return null;
                case "zzk": return ObjectWrapper.wrap(tag);
                case "showInfoWindow": infoWindowShown = true; return null;
                case "hideInfoWindow": infoWindowShown = false; return null;
                case "isInfoWindowShown": return infoWindowShown;
                default:
            }
            String property = name.startsWith("set") ? name.substring(3) : null;
            for (Method option : options.getClass().getMethods()) {
                if (property != null ? option.getName().equalsIgnoreCase(property) && option.getParameterCount() == method.getParameterCount()
                        : option.getName().equals(name) && option.getParameterCount() == 0) {
                    Object value = option.invoke(options, args);
                    return property != null ? null : value;
                }
            }
            return defaultValue(method.getReturnType());
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void later(Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == float.class) return 0f;
        if (type == int.class) return 0;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInMap.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName() + "@" + System.identityHashCode(proxy);
                default: return handler.invoke(proxy, method, args);
            }
        });
    }
}
