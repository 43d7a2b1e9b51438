/*
 * Static helpers for the map screens: closing mixed resources while ignoring errors, converting
 * between LatLng and integer microdegree pairs, measuring distance, matching a country code to an
 * installed Locale, and showing a dialog only when its fragment manager can still take it. No
 * state is kept, so the methods can be called in any order.
 */
package app.dialogs;

import android.database.Cursor;
import android.location.Location;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Locale;

import java8.util.Optional;

/**
 * Several utility methods used throughout the app.
 */
public abstract class AppUtils {

    /**
     * Nulls and unlisted types are skipped. A failing close is swallowed so the remaining
     * arguments are still handled, and cursors are closed only while open.
     */
    public static void closeQuietly(Object... wrappers) {
        for (Object wrapper : wrappers)
            if (wrapper != null) {
                try {
                    if (wrapper instanceof InputStream)
                        ((InputStream) wrapper).close();
                    else if ((wrapper instanceof Reader))
                        ((Reader) wrapper).close();
                    else if ((wrapper instanceof HttpURLConnection))
                        ((HttpURLConnection) wrapper).disconnect();
                    else if ((wrapper instanceof OutputStream))
                        ((OutputStream) wrapper).close();
                    else if ((wrapper instanceof Socket))
                        ((Socket) wrapper).close();
                    else if ((wrapper instanceof Cursor)) {
                        Cursor c = (Cursor) wrapper;
                        if (!c.isClosed())
                            c.close();
                    }
                } catch (Exception e) {

                }
            }
    }

    /**
     * Returns distance between two coordinates, in meters.
     */
    public static float distanceMeters(LatLng p1, LatLng p2) {
        float results[] = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
        return results[0];
    }

    /**
     * Scales degrees to microdegrees and truncates toward zero: 59.329323 gives 59329323 and
     * -18.0686 gives -18068600. A product landing just below a whole number loses one unit.
     */
    public static int[] toE6Array(LatLng coords) {
        return new int[]{(int) (coords.latitude * 1E6),
                (int) (coords.longitude * 1E6)};
    }
    /**
     * Compares the trimmed text with each installed locale's country code, ignoring case, so " se
     * " finds the first locale with country "SE". Null, blank or unmatched text yields null, and
     * the order from getAvailableLocales decides between locales that share a country.
     */
    public static Locale findLocale(String text) {
        if ((text == null) || (text.trim().equals("")))
            return null;

        Locale[] installed;
        text = text.trim();
        installed = Locale.getAvailableLocales();
        for (int i = 0; i < installed.length; i++) {
            if (installed[i].getCountry().equalsIgnoreCase(text)) {
                return installed[i];
            }
        }
        return null;
    }

    /**
     * Shows the dialog only when a fragment manager is given and it can still take the transaction.
     */
    public static void showDialogIfSafe(DialogFragment dialog, FragmentManager manager, String tag) {
        // Skips the dialog when the manager is null, has already saved its state, or is destroyed,
        // so no show is attempted after state saving.
        Optional.ofNullable(manager)
                .filter(AppUtils::canCommitNow)
                .filter(AppUtils::isAlive)
                .ifPresent((valid)-> showFragment(dialog, tag, valid));
    }

    private static boolean canCommitNow(FragmentManager manager) {
        return !manager.isStateSaved();
    }

    private static boolean isAlive(FragmentManager manager) {
        return !manager.isDestroyed();
    }

    private static void showFragment(DialogFragment dialog, String tag, FragmentManager manager) {
        dialog.show(manager, tag);
    }

    /**
     * Inverse of toE6Array. It needs at least two elements, latitude first, so {59329323,
     * 18068600} gives 59.329323, 18.0686.
     */
    public static LatLng toLatLng(int[] coords) {
        return new LatLng(coords[0] / 1e6,
                coords[1] / 1e6);
    }
}
