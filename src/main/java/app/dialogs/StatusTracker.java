package app.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldezo.turf.Supporter;
import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import java.util.List;

import se.turfwars.android.R;

/**
 * Opens the full-screen panels of the menu (settings, help, statistics). BACK or the close button
 * closes them.
 */
public class StatusTracker {
    private final TurfMapFragment host;

    public StatusTracker(TurfMapFragment host) {
        this.host = host;
    }

    public void showView(int layoutResId) {
        show(inflate(layoutResId));
    }

    /**
     * The statistics panel: the session figures of the turf and one row per supporter value.
     * selected is -1 when no row is picked.
     */
    public void showView(Turf turf, int layoutResId, int selected, List<Supporter> values) {
        View view = inflate(layoutResId);
        String[] distance = TurfFormatter.formatDistance(turf);
        ((TextView) view.findViewById(R.id.statistics_distance)).setText(distance[0] + " " + distance[1]);
        ((TextView) view.findViewById(R.id.statistics_time)).setText(TurfFormatter.formatDuration(turf));
        ((TextView) view.findViewById(R.id.statistics_takeovers)).setText("" + turf.getTrackerTakeovers());
        ((TextView) view.findViewById(R.id.statistics_revisits)).setText(TurfFormatter.revisitText(host));
        LinearLayout rows = view.findViewById(R.id.statistics_supporters);
        if (values != null) {
            for (Supporter supporter : values) {
                TextView row = new TextView(host.activity);
                row.setText(supporter.name + ": " + supporter.value);
                row.setTextColor(0xFFFFFFFF);
                rows.addView(row);
            }
        }
        show(view);
    }

    /**
     * Inflated with the activity, so views that need the Splash (SettingsView) get it as context.
     */
    private View inflate(int layoutResId) {
        return LayoutInflater.from(host.activity).inflate(layoutResId, null);
    }

    private void show(View view) {
        final ImmersiveDialog dialog = new ImmersiveDialog(host.activity, R.style.turf_dialog_fullscreen);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setContentView(view);
        view.findViewById(R.id.status_close).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
