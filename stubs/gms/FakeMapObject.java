/*
 * Each object copies its options into props when it is made and joins its map's object list. Its
 * delegate, built by FakeGoogleMap.proxy, looks each method name up in the object's table to read
 * or write a prop or to run an action. FakeGoogleMap reads marker props for its tap hit tests.
 */
package gms;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzam;
import com.google.android.gms.internal.maps.zzau;
import com.google.android.gms.internal.maps.zzv;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Play services Maps renderer's objects on a map: the remote delegates behind the real
 * Marker (zzah), GroundOverlay (zzv), Polygon (zzam) and TileOverlay (zzau). Each keeps the values of its
 * options and what the app sets later; remove() takes it off its FakeGoogleMap. Tiles are never fetched.
 */
final class FakeMapObject {
    // Delegate method -> "=prop" (getter), ":prop" (setter), "!action"; names as the real wrapper classes call them.
    private static final String MARKER = "zzj=position zzw:position zzt:icon zzB:visible zzI=visible zzs:flat zzG=flat"
            + " zzC:zIndex zzf=zIndex zzq!anchor zzo!remove zzk!id zzg!hash zzE!eq";
    /**
     * Ground overlays and polygons get no setters, so calls such as setVisible reach NO and throw,
     * where the real objects accept them.
     */
    private static final String GROUND = "zzl=bounds zzh=zIndex zzB=visible zzn!remove zzm!id zzi!hash zzz!eq";
    private static final String POLYGON = "zzm=points zzg=strokeColor zzd=strokeWidth zzf=fillColor zze=zIndex"
            + " zzE=visible zzo!remove zzk!id zzi!hash zzB!eq";
    private static final String TILES = "zzl:visible zzp=visible zze=zIndex zzh!keep zzi!remove zzg!id zzf!hash zzn!eq";

    final FakeGoogleMap map;
    final String id;
    final Map<String, Object> props = new HashMap<>();
    final Object handle;
    private final Map<String, String> calls = new HashMap<>();

    FakeMapObject(FakeGoogleMap map, Object options) {
        this.map = map;
        String table;
        Class<?> type;
        if (options instanceof MarkerOptions o) {
            table = MARKER; type = zzah.class; id = "m" + map.ids++;
            props.put("position", o.getPosition()); props.put("icon", icon(o.getIcon())); props.put("anchorU", o.getAnchorU());
            props.put("anchorV", o.getAnchorV()); props.put("visible", o.isVisible()); props.put("flat", o.isFlat());
            props.put("zIndex", o.getZIndex());
        } else if (options instanceof GroundOverlayOptions o) {
            table = GROUND; type = zzv.class; id = "go" + map.ids++;
            props.put("bounds", o.getBounds()); props.put("icon", icon(o.getImage())); props.put("zIndex", o.getZIndex());
            props.put("visible", o.isVisible());
        } else if (options instanceof PolygonOptions o) {
            table = POLYGON; type = zzam.class; id = "pg" + map.ids++;
            props.put("points", new ArrayList<>(o.getPoints())); props.put("strokeColor", o.getStrokeColor());
            props.put("strokeWidth", o.getStrokeWidth()); props.put("fillColor", o.getFillColor());
            props.put("zIndex", o.getZIndex()); props.put("visible", o.isVisible());
        } else {
            TileOverlayOptions o = (TileOverlayOptions) options;
            table = TILES; type = zzau.class; id = "to" + map.ids++;
            props.put("provider", o.getTileProvider()); props.put("zIndex", o.getZIndex()); props.put("visible", o.isVisible());
        }
        for (String e : table.split(" ")) {
            int i = 2 + e.substring(2).replaceAll("[=:!].*", "").length();
            calls.put(e.substring(0, i), e.substring(i));
        }
        handle = FakeGoogleMap.proxy(type, this::call);
        map.objects.add(this);
    }

    static Object icon(BitmapDescriptor d) {
        return d == null ? null : ObjectWrapper.unwrap(d.zza());
    }

    boolean isMarker() {
        return handle instanceof zzah;
    }

    private Object call(String n, Object[] a) {
        String c = calls.get(n);
        if (c == null) return FakeGoogleMap.NO;
        String prop = c.substring(1);
        switch (c.charAt(0)) {
            case '=': return props.get(prop);
            case ':': props.put(prop, a[0] instanceof IObjectWrapper w ? ObjectWrapper.unwrap(w) : a[0]); return null;
        }
        switch (prop) {
            case "anchor": props.put("anchorU", a[0]); props.put("anchorV", a[1]); return null;
            case "remove": map.objects.remove(this); return null;
            case "id": return id;
            case "hash": return id.hashCode();
            case "eq": return a[0] == handle;
            default: return null; // keep: no tiles are cached here
        }
    }
}
