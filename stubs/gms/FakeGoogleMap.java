/*
 * Each delegate here is a dynamic proxy that routes a method by name to a Calls function, and a NO
 * answer becomes UnsupportedOperationException. The camera, listeners, UI flags and object list
 * live on FakeGoogleMap, where the delegate, MapView's touch handling and FakeMapObject all read
 * and change them. Listeners run at once on the calling thread. Each projection request builds a
 * new Mercator from the current camera and view size, and that Mercator does not follow later
 * moves.
 */
package gms;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.internal.zzt;
import com.google.android.gms.maps.internal.zzv;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Stands in for the Google Maps renderer of the Play services app: the map behind the real GoogleMap
 * (IGoogleMapDelegate), its UiSettings and Projection, and the plain view SupportMapFragment shows.
 * The camera moves at once on moveCamera; animateCamera reaches its target after its duration on the main
 * looper (then onCameraMove, onCameraChange and the callback's onFinish run), and a later move cancels it
 * (onCancel). Screen <-> LatLng is Web Mercator on 256 dp tiles, turned by the bearing (tilt is not drawn).
 * A tap on the view becomes onMarkerClick for the topmost marker icon under it (if unconsumed, the camera
 * goes to the marker), otherwise onMapClick at that point; a drag pans the map while scroll gestures are on.
 */
final class FakeGoogleMap {
    static final Object NO = new Object();
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    static final int MARKER_TAP_ANIMATION_MS = 300;

    interface Calls { Object call(String name, Object[] args) throws Exception; }

    interface Remote { void run() throws RemoteException; }

    /** A Java object answering a remote delegate interface; a member the stand-in lacks throws. */
    static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            String n = m.getName();
            if (m.getDeclaringClass() == Object.class)
                return n.equals("equals") ? p == a[0] : n.equals("hashCode") ? System.identityHashCode(p) : type.getName();
            if (n.equals("asBinder")) return null;
            Object r = calls.call(n, a == null ? new Object[0] : a);
            if (r == NO) throw new UnsupportedOperationException("Maps stand-in lacks " + type.getName() + "." + n);
            return r;
        }));
    }

    static void remote(Remote r) {
        try {
            r.run();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    final Context context;
    final Handler main = new Handler(Looper.getMainLooper());
    final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this::call);
    final Map<String, Boolean> ui = new HashMap<>();
    final IUiSettingsDelegate uiSettings = proxy(IUiSettingsDelegate.class, this::ui);
    final List<FakeMapObject> objects = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    int mapType = GoogleMap.MAP_TYPE_NORMAL, ids;
    boolean indoor = true, buildings = true;
    zzn onCameraChange;
    zzt onCameraMove;
    zzv onCameraMoveStarted;
    zzan onMapClick;
    zzav onMarkerClick;
    Runnable animation;
    zzd animationCallback;
    MapView view;

    FakeGoogleMap(Context context) {
        this.context = context;
    }

    /** getMapAsync: hands the map over, then reports the camera as a loaded map does. */
    void ready(zzat callback) {
        remote(() -> callback.zzb(delegate));
        changed();
    }

    View newView(Context c) {
        return view = new MapView(c);
    }

    private Object call(String n, Object[] a) {
        switch (n) {
            case "getCameraPosition": return camera;
            case "moveCamera": cancelAnimation(); move(update(a[0]), GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); return null;
            case "animateCameraWithDurationAndCallback": animate(update(a[0]), (Integer) a[1], (zzd) a[2]); return null;
            case "stopAnimation": cancelAnimation(); return null;
            case "clear": objects.clear(); return null;
            case "getProjection": return proxy(IProjectionDelegate.class, projection()::call);
            case "getUiSettings": return uiSettings;
            case "setMapType": mapType = (Integer) a[0]; return null;
            case "getMapType": return mapType;
            case "setIndoorEnabled": indoor = (Boolean) a[0]; return true;
            case "isIndoorEnabled": return indoor;
            case "setBuildingsEnabled": buildings = (Boolean) a[0]; return null;
            case "isBuildingsEnabled": return buildings;
            case "addMarker": case "addGroundOverlay": case "addPolygon": case "addTileOverlay":
                return new FakeMapObject(this, a[0]).handle;
            case "setOnCameraChangeListener": onCameraChange = (zzn) a[0]; return null;
            case "setOnCameraMoveListener": onCameraMove = (zzt) a[0]; return null;
            case "setOnCameraMoveStartedListener": onCameraMoveStarted = (zzv) a[0]; return null;
            case "setOnMapClickListener": onMapClick = (zzan) a[0]; return null;
            case "setOnMarkerClickListener": onMarkerClick = (zzav) a[0]; return null;
            default: return n.startsWith("on") ? null : NO;
        }
    }

    /** UiSettings: every setXEnabled flag is kept; all are on at first but the zoom controls. */
    private Object ui(String n, Object[] a) {
        if (n.equals("setAllGesturesEnabled")) {
            for (String g : new String[] {"ScrollGestures", "ZoomGestures", "TiltGestures", "RotateGestures"}) ui.put(g, (Boolean) a[0]);
            return null;
        }
        if (!n.endsWith("Enabled")) return NO;
        if (n.startsWith("set")) {
            ui.put(n.substring(3, n.length() - 7), (Boolean) a[0]);
            return null;
        }
        return n.startsWith("is") ? ui.getOrDefault(n.substring(2, n.length() - 7), !n.equals("isZoomControlsEnabled")) : NO;
    }

    @SuppressWarnings("unchecked")
    private CameraPosition update(Object wrapper) {
        CameraPosition c = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) wrapper)).apply(camera);
        return new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom)),
                Math.max(0, Math.min(90, c.tilt)), (c.bearing % 360 + 360) % 360);
    }

    private void started(int reason) {
        if (onCameraMoveStarted != null) remote(() -> onCameraMoveStarted.zzb(reason));
    }

    private void moved() {
        if (onCameraMove != null) remote(onCameraMove::zzb);
    }

    private void changed() {
        if (onCameraChange != null) remote(() -> onCameraChange.zzb(camera));
    }

    private void move(CameraPosition to, int reason) {
        started(reason);
        camera = to;
        moved();
        changed();
    }

    private void animate(CameraPosition to, int ms, zzd callback) {
        cancelAnimation();
        started(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        animationCallback = callback;
        // The camera jumps to the target when the delay ends, with a single onCameraMove, whereas
        // the real map moves it frame by frame and calls onCameraMove along the way.
        animation = () -> {
            animation = null;
            animationCallback = null;
            camera = to;
            moved();
            changed();
            if (callback != null) remote(callback::zzc);
        };
        main.postDelayed(animation, ms);
    }

    private void cancelAnimation() {
        if (animation == null) return;
        main.removeCallbacks(animation);
        zzd callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) remote(callback::zzb);
    }

    Mercator projection() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        boolean sized = view != null && view.getWidth() > 0;
        return new Mercator(camera, sized ? view.getWidth() : dm.widthPixels, sized ? view.getHeight() : dm.heightPixels, dm.density);
    }

    /** The tap at (x, y): the topmost visible marker whose icon covers it, or else the map. */
    void tap(float x, float y) {
        Mercator pr = projection();
        FakeMapObject hit = null;
        for (FakeMapObject o : objects) {
            if (!o.isMarker() || !(Boolean) o.props.get("visible")) continue;
            Point s = pr.toScreen((LatLng) o.props.get("position"));
            int[] size = ShadowMapsCreator.iconSize(o.props.get("icon"));
            float left = s.x - (Float) o.props.get("anchorU") * size[0], top = s.y - (Float) o.props.get("anchorV") * size[1];
            if (x >= left && x < left + size[0] && y >= top && y < top + size[1]
                    && (hit == null || (Float) o.props.get("zIndex") >= (Float) hit.props.get("zIndex"))) hit = o;
        }
        if (hit != null) {
            FakeMapObject marker = hit;
            boolean[] consumed = {false};
            if (onMarkerClick != null) remote(() -> consumed[0] = onMarkerClick.zzb((zzah) marker.handle));
            if (!consumed[0]) animate(new CameraPosition((LatLng) marker.props.get("position"), camera.zoom, camera.tilt, camera.bearing), MARKER_TAP_ANIMATION_MS, null);
        } else if (onMapClick != null) {
            remote(() -> onMapClick.zzb(pr.fromScreen(x, y)));
        }
    }

    /** Web Mercator at the camera's zoom, centred on its target and turned by its bearing; a snapshot. */
    static final class Mercator {
        final double w, h, scale, cx, cy, cos, sin;

        Mercator(CameraPosition c, int w, int h, float density) {
            this.w = w;
            this.h = h;
            scale = 256 * density * Math.pow(2, c.zoom);
            cx = wx(c.target.longitude);
            cy = wy(c.target.latitude);
            cos = Math.cos(Math.toRadians(c.bearing));
            sin = Math.sin(Math.toRadians(c.bearing));
        }

        double wx(double lng) {
            return (lng + 180) / 360 * scale;
        }

        double wy(double lat) {
            double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
            return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
        }

        Point toScreen(LatLng p) {
            double dx = wx(p.longitude) - cx, dy = wy(p.latitude) - cy;
            dx -= scale * Math.rint(dx / scale);
            return new Point((int) Math.round(w / 2 + dx * cos + dy * sin), (int) Math.round(h / 2 - dx * sin + dy * cos));
        }

        LatLng fromScreen(double x, double y) {
            x -= w / 2;
            y -= h / 2;
            double mx = cx + x * cos - y * sin, my = (cy + x * sin + y * cos) / scale;
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx / scale * 360 - 180);
        }

        Object call(String n, Object[] a) {
            switch (n) {
                case "toScreenLocation": return ObjectWrapper.wrap(toScreen((LatLng) a[0]));
                case "fromScreenLocation": Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]); return fromScreen(p.x, p.y);
                case "getVisibleRegion":
                    LatLng nl = fromScreen(0, h), nr = fromScreen(w, h), fl = fromScreen(0, 0), fr = fromScreen(w, 0);
                    return new VisibleRegion(nl, nr, fl, fr, LatLngBounds.builder().include(nl).include(nr).include(fl).include(fr).build());
                default: return NO;
            }
        }
    }

    /** The plain map view: a tap goes to tap(), a drag pans the camera while scroll gestures are on. */
    final class MapView extends View {
        private float downX, downY, lastX, lastY, tapX = -1, tapY = -1;
        private boolean dragging, panned;

        MapView(Context c) {
            super(c);
            setClickable(true);
            // Only this flat colour is drawn: no tiles, markers, overlays or polygons appear on
            // screen, unlike the real map view.
            setBackgroundColor(0xFFD8E0D0);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = panned = false;
                    break;
                // Only the first pointer is followed, so there is no pinch or double-tap zoom,
                // rotation, tilt or fling, which the real map gives when its gestures are on.
                case MotionEvent.ACTION_MOVE:
                    dragging |= Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (dragging && ui.getOrDefault("ScrollGestures", true)) {
                        if (!panned) {
                            cancelAnimation();
                            started(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                        }
                        panned = true;
                        LatLng t = projection().fromScreen(getWidth() / 2.0 - (x - lastX), getHeight() / 2.0 - (y - lastY));
                        camera = new CameraPosition(t, camera.zoom, camera.tilt, camera.bearing);
                        moved();
                    }
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    if (panned) {
                        changed();
                    } else if (!dragging) {
                        tapX = x;
                        tapY = y;
                        performClick();
                    }
                    break;
            }
            return true;
        }

        /** SupportMapFragment's view is the frame holding this one: a click on it is a tap here too. */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (getParent() instanceof View frame && !frame.hasOnClickListeners()) frame.setOnClickListener(v -> performClick());
        }

        @Override
        public boolean performClick() {
            super.performClick();
            tap(tapX < 0 ? getWidth() / 2f : tapX, tapY < 0 ? getHeight() / 2f : tapY);
            tapX = tapY = -1;
            return true;
        }
    }
}
