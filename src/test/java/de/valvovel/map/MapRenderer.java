/*
 * Builds a GoogleMap on a dynamic proxy of IGoogleMapDelegate so a test can read what the app
 * draws. Markers, ground overlays, camera moves and the my-location flag are recorded in public
 * fields, and the info window adapter and click listener the app sets are kept. The constructor
 * also installs proxies into BitmapDescriptorFactory and CameraUpdateFactory that wrap each call's
 * argument list, so icons and camera updates carry the values they were made from. The factory
 * proxies are installed through static methods, so they apply to factory calls made after
 * construction. hue, infoContents and clickInfoWindow find a recorded marker by title and read its
 * icon or call the stored callbacks with it.
 */
package de.valvovel.map;

import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in for the map renderer that Google Play services provide on a device: a GoogleMap
 * whose delegate records what the app draws, and factories that answer with what they were asked.
 * The delegate's interfaces are obfuscated, so they are taken from the public signatures.
 */
public final class MapRenderer {

    public final GoogleMap map;
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<GroundOverlayOptions> overlays = new ArrayList<>();
    /**
     * Each entry is the argument list the camera factory was called with, or null for a call
     * without arguments.
     */
    public final List<Object> cameraMoves = new ArrayList<>();
    /**
     * Stays null until the app calls setMyLocationEnabled.
     */
    public Boolean myLocationEnabled = null;
    /**
     * Runs parallel to markers: index i holds the proxy returned for markers.get(i), which
     * markerDelegate relies on.
     */
    private final List<Object> markerDelegates = new ArrayList<>();
    private Object infoWindowAdapter;
    private Object infoWindowClickListener;

    public MapRenderer() throws Exception {
        for (Class<?> factory : new Class<?>[] {BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method init : factory.getMethods()) {
                // Only public methods named zza that take one interface get a proxy; invoked with
                // a null receiver, they must be static. The handler answers every call with a
                // wrapper around that call's arguments.
                if (init.getName().equals("zza") && init.getParameterTypes().length == 1 && init.getParameterTypes()[0].isInterface()) {
                    init.invoke(null, proxy(init.getParameterTypes()[0], (p, m, args) -> ObjectWrapper.wrap(args == null ? null : Arrays.asList(args))));
                }
            }
        }
        map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, (p, m, args) -> {
            switch (m.getName()) {
                case "addMarker":
                    markers.add((MarkerOptions) args[0]);
                    // Ids run m0, m1 and so on in the order markers are added; the marker proxy
                    // answers getId with its id and everything else with a default.
                    String id = "m" + markerDelegates.size();
                    Object marker = proxy(m.getReturnType(), (mp, mm, margs) -> "getId".equals(mm.getName()) ? id : defaultValue(mm));
                    markerDelegates.add(marker);
                    return marker;
                case "addGroundOverlay":
                    overlays.add((GroundOverlayOptions) args[0]);
                    return null;
                case "moveCamera":
                    // Stores the argument list the camera factory proxy wrapped.
                    cameraMoves.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    return null;
                case "setMyLocationEnabled":
                    myLocationEnabled = (Boolean) args[0];
                    return null;
                case "setInfoWindowAdapter":
                    infoWindowAdapter = args[0];
                    return null;
                case "setOnInfoWindowClickListener":
                    infoWindowClickListener = args[0];
                    return null;
                default:
                    // Any call not listed above gets a zero-like default.
                    return defaultValue(m);
            }
        }));
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * A proxy returning null for a primitive return type throws NullPointerException, so boolean
     * and the numeric types listed get false or zero; all other types, void included, get null.
     */
    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return null;
    }

    private Object markerDelegate(String title) {
        // The first marker with a matching title wins; an unknown title throws.
        for (int i = 0; i < markers.size(); i++) {
            if (title.equals(markers.get(i).getTitle())) {
                return markerDelegates.get(i);
            }
        }
        throw new IllegalArgumentException("No marker " + title);
    }

    /**
     * The hue the marker of the given title was drawn with.
     */
    public float hue(String title) throws Exception {
        for (MarkerOptions options : markers) {
            if (title.equals(options.getTitle())) {
                // The icon holds the wrapper made by the factory proxy; the method returning it
                // gives the argument list, whose first element is read as a Float. So this expects
                // the descriptor to have been made from a float first argument.
                for (Method method : options.getIcon().getClass().getMethods()) {
                    if (method.getReturnType() == IObjectWrapper.class) {
                        return (Float) ((List<?>) ObjectWrapper.unwrap((IObjectWrapper) method.invoke(options.getIcon()))).get(0);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No marker " + title);
    }

    /**
     * Asks the app's info window adapter for the contents of the marker's info window.
     */
    public View infoContents(String title) throws Exception {
        Object marker = markerDelegate(title);
        // Requires setInfoWindowAdapter to have been called. Each public method of the adapter
        // that returns a wrapper and accepts the marker is tried, and the first non-null view is
        // returned; null means none gave a view.
        for (Method method : infoWindowAdapter.getClass().getMethods()) {
            if (method.getReturnType() == IObjectWrapper.class && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].isInstance(marker)) {
                // Lets methods be invoked even where the adapter's class is not public.
                method.setAccessible(true);
                Object view = ObjectWrapper.unwrap((IObjectWrapper) method.invoke(infoWindowAdapter, marker));
                if (view != null) {
                    return (View) view;
                }
            }
        }
        return null;
    }

    public void clickInfoWindow(String title) throws Exception {
        Object marker = markerDelegate(title);
        for (Method method : infoWindowClickListener.getClass().getMethods()) {
            // Object parameters are skipped so that methods such as equals are not called; every
            // other public method that accepts the marker is invoked.
            if (method.getParameterTypes().length == 1 && method.getParameterTypes()[0] != Object.class
                    && method.getParameterTypes()[0].isInstance(marker)) {
                method.setAccessible(true);
                method.invoke(infoWindowClickListener, marker);
            }
        }
    }
}
