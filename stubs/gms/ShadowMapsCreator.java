package gms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzcc;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.util.function.UnaryOperator;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static gms.FakeGoogleMap.NO;
import static gms.FakeGoogleMap.proxy;

/**
 * Stands in for the Maps module of the Play services app, where play-services-maps looks up its remote
 * creator (zzcc.zza, used by MapsInitializer and SupportMapFragment): the creator made here gives
 * SupportMapFragment a map fragment over a FakeGoogleMap, and CameraUpdateFactory and
 * BitmapDescriptorFactory delegates that work in Java (a CameraUpdate is a function of the current camera;
 * a BitmapDescriptor keeps its Bitmap or resource id).
 */
@Implements(zzcc.class)
public class ShadowMapsCreator {
    private static final int MARKER_W_DP = 26, MARKER_H_DP = 40; // the default pin, when a marker has no icon

    @Implementation
    protected static zzf zza(Context context, MapsInitializer.Renderer renderer) {
        return proxy(zzf.class, (n, a) -> switch (n) {
            case "zzd" -> 1; // the legacy renderer
            case "zze" -> proxy(ICameraUpdateFactoryDelegate.class, ShadowMapsCreator::cameraUpdate);
            case "zzf" -> fragment((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
            case "zzj" -> proxy(zzi.class, (m, b) -> switch (m) {
                case "zzg" -> ObjectWrapper.wrap(new Icon((Bitmap) b[0], 0));
                case "zzk" -> ObjectWrapper.wrap(new Icon(null, (Integer) b[0]));
                default -> NO;
            });
            case "zzk", "zzl", "zzm" -> null;
            default -> NO;
        });
    }

    /** The delegate behind one SupportMapFragment; getMapAsync answers on the main looper. */
    private static IMapFragmentDelegate fragment(Context activity) {
        FakeGoogleMap map = new FakeGoogleMap(activity);
        return proxy(IMapFragmentDelegate.class, (n, a) -> switch (n) {
            case "onCreateView" -> ObjectWrapper.wrap(map.newView(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext()));
            case "getMapAsync" -> {
                map.main.post(() -> map.ready((zzat) a[0]));
                yield null;
            }
            default -> n.startsWith("on") ? null : NO;
        });
    }

    private static Object cameraUpdate(String n, Object[] a) {
        UnaryOperator<CameraPosition> u = switch (n) {
            case "newCameraPosition" -> c -> (CameraPosition) a[0];
            case "newLatLng" -> c -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing);
            default -> null;
        };
        return u == null ? NO : ObjectWrapper.wrap(u);
    }

    record Icon(Bitmap bitmap, int res) {}

    /** Width and height in pixels of a marker icon (null: the default pin). */
    static int[] iconSize(Object icon) {
        Context c = RuntimeEnvironment.getApplication();
        float density = c.getResources().getDisplayMetrics().density;
        if (!(icon instanceof Icon i)) return new int[] {Math.round(MARKER_W_DP * density), Math.round(MARKER_H_DP * density)};
        if (i.bitmap() != null) return new int[] {i.bitmap().getWidth(), i.bitmap().getHeight()};
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(c.getResources(), i.res(), o);
        return new int[] {o.outWidth, o.outHeight};
    }
}
