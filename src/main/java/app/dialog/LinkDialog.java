/*
 * Shows a title and message with OK and cancel; OK opens the stored url in whatever app handles
 * ACTION_VIEW for it.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class LinkDialog extends BaseDialog {
    private String title;
    private String message;
    private String url;

    public LinkDialog(TurfMapFragment activity, String title, String message, String url) {
        super(activity, R.layout.dialog_minimal);
        this.title = title;
        this.message = message;
        this.url = url;
    }

    private Runnable openLinkAction(String url) {
        Runnable runnable = new Runnable() {
            public void run() {
                launchViewIntent(url);
            }
        };
        return runnable;
    }

    /**
     * Uri.parse does no validation, and startActivity throws ActivityNotFoundException if no
     * installed app can view the resulting Uri.
     */
    private void launchViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        act.startActivity(intent);
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        // openLinkAction reads the url field as it is when fill runs, and the cancel action is
        // null.
        configureViews(title, message, act.getResources().getString(R.string.ok),
                act.getResources().getString(R.string.cancel), null, openLinkAction(url), null);
    }
}
