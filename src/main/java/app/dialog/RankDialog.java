/*
 * Shows a name and rank on dialog_rank. It is built through createDialog rather than show, and
 * fill wires its own close button.
 */
package app.dialog;

import android.view.View;
import android.widget.TextView;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class RankDialog extends BaseDialog {
    private String rank;
    private String name;

    public RankDialog(TurfMapFragment activity, String name, String rank) {
        super(activity, R.layout.dialog_rank);
        this.rank = rank;
        this.name = name;
    }

    @Override
    void setup() {
        createDialog(null, true, true);
    }

    @Override
    void fill() {
        TextView rankView = (TextView) view.findViewById(R.id.rank_text);
        // Joins the two strings with a spaced dash, so name "alpha" and rank "Captain" give "alpha
        // - Captain".
        rankView.setText(name + " - " + rank);

        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissIfShowing();
            }
        };
        view.findViewById(R.id.button_close).setOnClickListener(dismiss);
    }
}
