/*
 * Builds a vertical settings screen from rows inflated out of setting_cell, with each row showing
 * only the checkbox, text, slider or button it needs. Checkboxes read their starting value from
 * fragment.settings by byte key and write back on change. Some also apply the change at once to
 * the window or activity. The sound section depends on API level: below O it offers a sound toggle
 * and a notification-volume slider, and from O on a button that opens the system's notification
 * settings. addHeader separates the sections.
 */
package com.daldezo.turf.android.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldezo.turf.android.activity.Splash;

import app.TurfMapFragment;

import app.dialog.RegisterNameDialog;

import se.turfwars.android.R;

public class SettingsView extends LinearLayout {

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a Splash, or this cast throws.
        final TurfMapFragment fragment = ((Splash) context).getMainFragment();

        addHeader(context.getResources().getString(R.string.settings_general));

        // Inflating with a null root ignores the root's XML layout params, so addView applies
        // LinearLayout defaults.
        View cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        CheckBox checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
        checkbox.setText(context.getResources().getString(R.string.settings_enable_GPS));
        checkbox.setVisibility(View.VISIBLE);
        // Key 4 is stored inverted: the box is checked when the stored value is false, and the
        // listener saves the negation. A null or non-Boolean value would throw here.
        checkbox.setChecked(!(Boolean) fragment.settings.getSetting((byte) 4));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fragment.settings.setSetting((byte) 4, !isChecked);
            }
        });
        addView(cell);

        cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
        checkbox.setText(context.getResources().getString(R.string.settings_enable_vibrations));
        checkbox.setVisibility(View.VISIBLE);
        // Stored values must be non-null Booleans, or this cast and unboxing throw.
        checkbox.setChecked((Boolean) fragment.settings.getSetting((byte) 6));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fragment.settings.setSetting((byte) 6, isChecked);
            }
        });
        addView(cell);

        addHeader(context.getResources().getString(R.string.settings_sound));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
            checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
            checkbox.setText(context.getResources().getString(R.string.settings_enable_sound));
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setChecked((Boolean) fragment.settings.getSetting((byte) 8));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fragment.settings.setSetting((byte) 8, isChecked);
                }
            });
            addView(cell);

            cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
            TextView textview = (TextView) cell.findViewById(R.id.setting_text);
            textview.setText(context.getResources().getString(R.string.settings_volume));
            textview.setVisibility(View.VISIBLE);

            final AudioManager audioManager = (AudioManager) fragment.getSystemServiceByName(Context.AUDIO_SERVICE);
            SeekBar seekbar = (SeekBar) cell.findViewById(R.id.slider);
            seekbar.setVisibility(View.VISIBLE);
            // The slider spans 0 to the notification stream's maximum and starts at the current
            // volume.
            seekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
            seekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, seekBar.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                    } catch (Exception e) {
                        //Just ignore
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //Do nothing
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    //Do nothing
                }
            });
            addView(cell);
        } else {
            cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
            TextView button = (TextView) cell.findViewById(R.id.setting_button);
            button.setVisibility(View.VISIBLE);
            button.setText(context.getResources().getString(R.string.settings_notification_settings));
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // This is the standard action and package extra for opening this app's
                    // notification settings page.
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());

                    context.startActivity(intent);

                }
            });
            addView(cell);
        }

        addHeader(context.getResources().getString(R.string.settings_gui));

        cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
        checkbox.setText(context.getResources().getString(R.string.settings_screen_on));
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked((Boolean) fragment.settings.getSetting((byte) 13));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fragment.settings.setSetting((byte) 13, isChecked);

                // Applies the keep-screen-on flag to the current window at once, as well as saving
                // it.
                if (isChecked)
                    fragment.getActivityWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    fragment.getActivityWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        addView(cell);

        cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
        checkbox.setText(context.getResources().getString(R.string.settings_chat_timestamp));
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked((Boolean) fragment.settings.getSetting((byte) 14));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fragment.settings.setSetting((byte) 14, isChecked);
            }
        });
        addView(cell);

        cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
        checkbox.setText(context.getResources().getString(R.string.settings_show_notificationbar));
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked((Boolean) fragment.settings.getSetting((byte) 5));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Fullscreen is the opposite of the checkbox and is applied before the value is
                // saved.
                TurfMapFragment.setFullscreen(!isChecked, fragment.getActivityWindow());
                fragment.settings.setSetting((byte) 5, isChecked);
            }
        });
        addView(cell);

        cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
        checkbox.setText(context.getResources().getString(R.string.settings_orientation_changes));
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked((Boolean) fragment.settings.getSetting((byte) 15));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fragment.settings.setSetting((byte) 15, isChecked);
                if (isChecked) {
                    // Unspecified lets the system choose the orientation again.
                    fragment.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    // Passes null, so Splash.onConfigurationChanged must accept a null configuration.
                    fragment.activity.onConfigurationChanged(null);
                }
            }
        });
        addView(cell);

        cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        checkbox = (CheckBox) cell.findViewById(R.id.setting_checkbox);
        checkbox.setText(context.getResources().getString(R.string.settings_autoclose_takeover_dialog));
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked((Boolean) fragment.settings.getSetting((byte) 17));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fragment.settings.setSetting((byte) 17, isChecked);
            }
        });
        addView(cell);

        addHeader(context.getResources().getString(R.string.settings_user_settings));


        cell = LayoutInflater.from(context).inflate(R.layout.setting_cell, null);
        TextView button = (TextView) cell.findViewById(R.id.setting_button);
        button.setVisibility(View.VISIBLE);
        button.setText(context.getResources().getString(R.string.settings_change_name));
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the name registration dialog for the main fragment.
                new RegisterNameDialog(fragment).showDialog();
            }
        });
        addView(cell);
    }


    /**
     * Reuses the cell's button as a section title: not clickable, no background, in turfBlue.
     */
    private void addHeader(String title) {
        View cell = LayoutInflater.from(getContext()).inflate(R.layout.setting_cell, null);
        TextView button = (TextView) cell.findViewById(R.id.setting_button);
        button.setClickable(false);
        button.setBackgroundDrawable(null);
        button.setText(title);
        button.setTextColor(getContext().getResources().getColor(R.color.turfBlue));
        button.setVisibility(View.VISIBLE);
        addView(cell);
    }
}
