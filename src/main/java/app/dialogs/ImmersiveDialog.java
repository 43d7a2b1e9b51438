/*
 * Dialog that keeps its content view and, on creation, reads a setting from the host map fragment
 * to decide whether its window goes full-screen.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.TurfMapFragment;

import com.daldezo.turf.android.activity.Splash;

/**
 * Enters full-screen for the dialog.
 */
public class ImmersiveDialog extends Dialog {

    public View contentView;

    public ImmersiveDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ImmersiveDialog(Context context, int themeResId, int unused) {
        super(context, themeResId);
    }

    public View getContentView() {
        return contentView;
    }

    public TurfMapFragment getApp() {
        // Needs setContentView to have run and the view's context to be a Splash activity;
        // otherwise this throws.
        return ((Splash) getContentView().getContext()).getMainFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting 5 has to hold a Boolean; if it is null, unboxing throws.
        boolean inactive = (Boolean) getApp().settings.getSetting((byte) 5);
        TurfMapFragment.setFullscreen(!inactive, getWindow());
        if (!inactive) {
            getWindow().setFlags(1024,
                    1024);
        }
    }

    @Override
    public void setContentView(View view) {
        // Kept so getApp can reach the activity through the view's context.
        contentView = view;
        super.setContentView(view);
    }
}
