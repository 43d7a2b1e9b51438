package app.dialog;

import android.content.res.Resources;
import android.text.InputFilter;
import android.widget.EditText;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import java8.util.function.Consumer;

import se.turfwars.android.R;

/**
 * Asks for a group name and creates the group on confirm.
 */
public class CreateGroupDialog extends BaseDialog {
    private final Runnable onConfirm;

    public CreateGroupDialog(TurfMapFragment act, Runnable onConfirm) {
        super(act, R.layout.dialog_minimal);
        this.onConfirm = onConfirm;
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        Resources res = act.getResources();
        configureViews(res.getString(R.string.group_create_new_dialog_title), res.getString(R.string.group_create_new_dialog_info), res.getString(R.string.group_create_new_dialog_create), res.getString(R.string.cancel), "", createGroupAction(), null);
        EditText editText = (EditText) view.findViewById(R.id.input);
        // Caps the name at 20 characters. dialog_minimal must contain R.id.input, since there is
        // no null check.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
    }

    private Runnable createGroupAction() {
        return new Runnable() {
            public void run() {
                // inputText is read at click time. onConfirm runs even when there is no active
                // turf.
                act.activeTurfOptional.ifPresent((Consumer<Turf>) (t) -> this.createGroup(t));
                onConfirm.run();
            }

            private void createGroup(Turf turf) {
                turf.createGroup(inputText);
                act.toaster.postNotice(R.string.group_created_toast);
            }
        };
    }
}
