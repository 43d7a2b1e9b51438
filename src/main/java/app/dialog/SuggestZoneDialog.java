package app.dialog;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import app.dialogs.SuggestZoneListener;

import java8.util.function.Consumer;

import se.turfwars.android.R;

/**
 * Two steps: pick a name, then confirm before the zone is submitted.
 */
public class SuggestZoneDialog extends BaseDialog {
    public SuggestZoneDialog(TurfMapFragment act) {
        super(act, R.layout.dialog_normal);
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(null, act.getResources().getString(R.string.suggest_choose_name), act.getResources().getString(R.string.ok), act.getResources().getString(R.string.cancel), "", confirmAction(), null);
    }

    private void sendSuggestion() {
        // Strip the characters matched by the filter before the name is used
        String name = this.inputText.replaceAll("[\\x00-\\x1F:=;]", "");
        // The filtered name is stored on the overlay before confirming. "Yes" submits this same
        // name, and "no" does nothing.
        act.suggester.setZoneName(name);
        new ActionDialog(act, null, act.getResources().getString(R.string.suggest_zone_confirmation, new Object[]{name}), act.getResources().getString(R.string.yes), submitAction(name), act.getResources().getString(R.string.no), null).showDialog();
    }

    private void submitZone(String name, Turf t) {
        // Vertices are read from the current suggestion when "yes" is pressed, not when the name
        // was entered.
        t.suggestZone(name, this.act.suggester.getZone().getVertices(), new SuggestZoneListener(this.act, false));
    }

    private void submitZoneName(final String name) {
        this.act.activeTurfOptional.ifPresent((Consumer<Turf>) (t) -> {
            this.submitZone(name, t);
        });
    }

    private Runnable confirmAction() {
        return () -> {
            this.sendSuggestion();
        };
    }

    private Runnable submitAction(final String name) {
        return () -> {
            this.submitZoneName(name);
        };
    }
}
