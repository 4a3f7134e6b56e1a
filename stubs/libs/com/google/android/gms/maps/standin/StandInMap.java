/*
 * Plain stand-in for Google Play services' map service (the host this machine lacks; the
 * play-services-maps library itself is real). With no Play services, getMapAsync never calls back, so a
 * start or a test does Play services' part: it hands a screen StandInMap.create().map through the
 * screen's onMapReady. The map's delegate is a java.lang.reflect.Proxy that keeps the map's state
 * (camera, map type, flags, listeners) and the markers, circles, ground overlays and polylines added to
 * it, each a delegate keeping its own position, title, colours and the like. create() also sets up
 * CameraUpdateFactory and BitmapDescriptorFactory, which Play services would otherwise initialise. The
 * obfuscated delegate names come from play-services-maps 18.0.2 (javap).
 */
package com.google.android.gms.maps.standin;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.internal.maps.zzo;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInMap {
    /*
     * Shape delegates, one spec each: "id=", "hash=", "eq=", "rm=" name the delegate methods for getId,
     * hashCode, equals and remove; "g:optionsGetter" fills getter g from the options; "s>g" makes
     * setter s change what getter g returns.
     */
    private static final String MARKER = "id=zzj hash=zzg eq=zzC rm=zzn zzi:getPosition zzl:getTitle zzk:getSnippet"
            + " zzD:isDraggable zzE:isFlat zzG:isVisible zzd:getAlpha zze:getRotation zzf:getZIndex"
            + " zzu>zzi zzy>zzl zzw>zzk zzq>zzD zzr>zzE zzz>zzG zzo>zzd zzv>zze zzA>zzf zzx>zzh icon:getIcon zzs>icon";
    private static final String CIRCLE = "id=zzl hash=zzi eq=zzy rm=zzn zzk:getCenter zzd:getRadius zze:getStrokeWidth"
            + " zzf:getZIndex zzg:getFillColor zzh:getStrokeColor zzz:isClickable zzA:isVisible"
            + " zzo>zzk zzr>zzd zzu>zze zzx>zzf zzq>zzg zzs>zzh zzp>zzz zzw>zzA zzv>zzj";
    private static final String OVERLAY = "id=zzm hash=zzi eq=zzz rm=zzn zzk:getLocation zzd:getBearing zze:getHeight"
            + " zzg:getWidth zzf:getTransparency zzh:getZIndex zzA:isClickable zzB:isVisible"
            + " zzt>zzk zzo>zzd zzw>zzf zzy>zzh zzp>zzA zzx>zzB zzu>zzl zzv>zzj image:getImage";
    private static final String POLYLINE = "id=zzl hash=zzh eq=zzB rm=zzo zzn:getPoints zzd:getWidth zze:getZIndex"
            + " zzf:getColor zzC:isClickable zzD:isGeodesic zzE:isVisible"
            + " zzv>zzn zzz>zzd zzA>zze zzq>zzf zzp>zzC zzs>zzD zzy>zzE zzx>zzi";

    public final GoogleMap map;
    /** Delegates of the shapes on the map, in the order added. */
    public final List<Object> shapes = new ArrayList<>();
    private final Map<String, Object> mState = new HashMap<>();
    private final Map<String, Object> mUiState = new HashMap<>();
    private final Map<String, Map<String, Object>> mValues = new HashMap<>();
    private int mIds;

    private StandInMap() {
        mState.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
        mState.put("CameraPosition", new CameraPosition(new LatLng(0, 0), 2, 0, 0));
        ClassLoader loader = StandInMap.class.getClassLoader();
        Object ui = Proxy.newProxyInstance(loader, new Class<?>[] {IUiSettingsDelegate.class},
                (p, m, a) -> property(mUiState, m, a));
        map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(loader, new Class<?>[] {IGoogleMapDelegate.class},
                (p, m, a) -> mapCall(m, a, ui)));
    }

    /** A new map, with the camera and bitmap factories set up as Play services would. */
    public static StandInMap create() {
        ClassLoader loader = StandInMap.class.getClassLoader();
        // a camera update carries the factory method's name and arguments
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(loader,
                new Class<?>[] {ICameraUpdateFactoryDelegate.class},
                (p, m, a) -> ObjectWrapper.wrap(new Object[] {m.getName(), a})));
        // a bitmap descriptor carries what it was made from (bitmap, resource id, path, hue ...)
        BitmapDescriptorFactory.zza((zzi) Proxy.newProxyInstance(loader, new Class<?>[] {zzi.class},
                (p, m, a) -> ObjectWrapper.wrap(a == null ? m.getName() : a[0])));
        return new StandInMap();
    }

    /** The shapes of one kind (Marker, Circle, GroundOverlay, Polyline), as the map returned them. */
    public <T> List<T> shapes(Class<T> type) throws ReflectiveOperationException {
        List<T> out = new ArrayList<>();
        for (Object d : shapes) {
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInstance(d)) {
                    out.add(type.cast(c.newInstance(d)));
                }
            }
        }
        return out;
    }

    /**
     * What the shape of that id (getId()) holds that no getter of its API returns: a marker's "icon", an overlay's
     * "image" (what the descriptor was made from: a bitmap, a resource id, a hue ...).
     */
    public Object value(String id, String name) {
        Object v = mValues.get(id).get(name);
        v = v instanceof BitmapDescriptor ? ((BitmapDescriptor) v).zza() : v;
        return v instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) v) : v;
    }

    /** A tap on the map at point, as the user would make it. */
    public void clickMap(LatLng point) throws android.os.RemoteException {
        zzal listener = (zzal) mState.get("OnMapClickListener");
        if (listener != null) listener.zzb(point);
    }

    /** A tap on marker; returns what the screen's listener returns. */
    public boolean clickMarker(Marker marker) throws android.os.RemoteException {
        zzat listener = (zzat) mState.get("OnMarkerClickListener");
        for (Object d : shapes) {
            if (listener != null && d instanceof zzx && new Marker((zzx) d).equals(marker)) return listener.zzb((zzx) d);
        }
        return false;
    }

    private Object mapCall(Method m, Object[] a, Object ui) throws Exception {
        switch (m.getName()) {
            case "addMarker":
                return shape(zzx.class, MARKER, a[0], null);
            case "addCircle":
                return shape(zzl.class, CIRCLE, a[0], null);
            case "addGroundOverlay":
                return shape(zzo.class, OVERLAY, a[0], bounds((GroundOverlayOptions) a[0]));
            case "addPolyline":
                return shape(zzad.class, POLYLINE, a[0], null);
            case "clear":
                shapes.clear();
                mValues.clear();
                return null;
            case "getUiSettings":
                return ui;
            case "moveCamera":
            case "animateCamera":
                Object[] update = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                Object[] args = (Object[]) update[1];
                CameraPosition c = (CameraPosition) mState.get("CameraPosition");
                float zoom = "newLatLngZoom".equals(update[0]) ? (Float) args[1] : c.zoom;
                mState.put("CameraPosition", new CameraPosition((LatLng) args[0], zoom, c.tilt, c.bearing));
                return null;
            default:
                return property(mState, m, a);
        }
    }

    /** setX(v) keeps v, getX() / isX() return it; listeners are kept the same way. */
    private static Object property(Map<String, Object> state, Method m, Object[] a) {
        String name = m.getName();
        Object value = null;
        if (name.startsWith("set") && a != null && a.length == 1) {
            state.put(name.substring(3), a[0]);
            value = m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        } else if (name.startsWith("get")) {
            value = state.get(name.substring(3));
        } else if (name.startsWith("is")) {
            value = state.get(name.substring(2));
        }
        return value != null ? value : zero(m.getReturnType());
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == IObjectWrapper.class) return ObjectWrapper.wrap(null); // an unset tag
        return null;
    }

    /** A shape delegate of the given interface, filled from its options as spec says. */
    private Object shape(Class<?> type, String spec, Object options, Object bounds) throws Exception {
        Map<String, String> roles = new HashMap<>();
        Map<String, String> setters = new HashMap<>();
        Map<String, Object> values = new HashMap<>();
        for (String t : spec.split(" ")) {
            if (t.contains("=")) {
                roles.put(t.substring(t.indexOf('=') + 1), t.substring(0, t.indexOf('=')));
            } else if (t.contains(":")) {
                values.put(t.substring(0, t.indexOf(':')), options.getClass().getMethod(t.substring(t.indexOf(':') + 1)).invoke(options));
            } else {
                setters.put(t.substring(0, t.indexOf('>')), t.substring(t.indexOf('>') + 1));
            }
        }
        if (bounds != null) values.put("zzl", bounds);
        String id = "s" + mIds++;
        Object delegate = Proxy.newProxyInstance(StandInMap.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            String name = m.getName();
            String role = m.getDeclaringClass() == Object.class ? name : roles.get(name);
            if (role != null) {
                switch (role) {
                    case "id":
                    case "toString":
                        return id;
                    case "hash":
                    case "hashCode":
                        return System.identityHashCode(p);
                    case "eq":
                    case "equals":
                        return a[0] == p;
                    case "rm":
                        shapes.remove(p);
                        mValues.remove(id);
                        return null;
                }
            }
            if (setters.containsKey(name)) {
                values.put(setters.get(name), a[0]);
                return null;
            }
            return values.containsKey(name) ? values.get(name) : zero(m.getReturnType());
        });
        shapes.add(delegate);
        mValues.put(id, values);
        return delegate;
    }

    /**
     * The overlay's bounds: as given, or worked out from its anchored position and its size in metres
     * (a height left unset is taken equal to the width).
     */
    private static LatLngBounds bounds(GroundOverlayOptions o) {
        if (o.getBounds() != null) return o.getBounds();
        LatLng at = o.getLocation();
        double w = o.getWidth(), h = o.getHeight() > 0 ? o.getHeight() : w;
        double mLat = 111320, mLng = 111320 * Math.cos(Math.toRadians(at.latitude));
        return new LatLngBounds(
                new LatLng(at.latitude - h * (1 - o.getAnchorV()) / mLat, at.longitude - w * o.getAnchorU() / mLng),
                new LatLng(at.latitude + h * o.getAnchorV() / mLat, at.longitude + w * (1 - o.getAnchorU()) / mLng));
    }
}
