/*
 * Launcher activity that keeps a splash screen up while registration runs, then swaps in the map
 * fragment and hosts it. onResume checks Google Play Services and starts registration; the
 * register listener starts a one-shot thread that waits and replaces the content. It also delivers
 * notifications: on API 26 and up it uses one channel per sound, and on older versions it sets
 * sound and vibration on the builder. Both paths are throttled through lastNotificationTime. Key
 * events, toasts and chat notices go to the map fragment once it is found, and the preferences
 * object lives from onCreate to onDestroy.
 */
package com.daldezo.turf.android.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfRegisterInterface;
import com.daldezo.turf.android.views.ChatView;
import com.daldezo.turf.NotificationChannels;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import app.ChannelSetup;
import app.NotificationChannelGroups;
import app.NotificationSetup;
import app.TurfMapFragment;

import app.dialog.BaseDialog;

import app.dialogs.FormattedMessage;

import app.game.ImageCache;

import java.util.List;

import se.turfwars.android.R;

public class Splash extends FragmentActivity {

    /**
     * Time in ms of the last posted notification; both notify paths drop calls that arrive within
     * 500 ms of it. It starts at 0, so the first call passes.
     */
    private long lastNotificationTime;

    /**
     * Filled lazily by getMainFragment; stays null until the map fragment has been added.
     */
    private TurfMapFragment mainFragment;
    /**
     * Starts as portrait and only changes when onConfigurationChanged gets a non-null
     * configuration.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    public Resources resources;
    /**
     * Full display size including system bars, refreshed on resume and on each configuration
     * change.
     */
    public DisplayMetrics realMetrics = new DisplayMetrics();
    /**
     * Each sound pairs a notification channel id with a raw resource file name and a title string.
     * On API 26 and up a channel's sound is fixed once the channel exists, so a changed sound
     * needs a new id.
     */
    public enum SoundChannel {
        ZONE_BLOCKED("turf_sound_1", "zone_blocked", R.string.channel_zone_blocked),
        ZONE_TAKEN("turf_sound_2", "zone_taken", R.string.channel_zone_taken),
        ZONE_LOST("turf_sound_3", "zone_lost", R.string.channel_zone_lost),
        NEW_MESSAGE("turf_sound_4", "new_message", R.string.channel_new_message),
        LEAVING_ZONE("turf_sound_5", "leaving_zone", R.string.channel_leaving_zone),
        TAKING_ZONE("turf_sound_6", "taking_zone", R.string.channel_taking_zone),
        ;

        private final String channelId;
        private final String soundName;
        private final int titleResId;

        SoundChannel(String channelId, String soundName, int titleResId) {
            this.channelId = channelId;
            this.soundName = soundName;
            this.titleResId = titleResId;
        }
    }

    /**
     * Creates or refreshes the shared sound group and the channel for one sound, then returns its
     * id for the builder. It runs on every notification, which the platform accepts for an
     * existing id, but the sound and vibration from first creation stay.
     */
    private String createSoundChannel(SoundChannel soundChannel) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationSetup.prepare();
        NotificationChannelGroup soundChannelGroup = NotificationChannelGroups.create(
                "turf_sounds_channel_group",
                getString(R.string.settings_sound)
        );
        notificationManager.createNotificationChannelGroup(soundChannelGroup);

        Uri notificationSound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundChannel.soundName);

        String channelName = getString(soundChannel.titleResId);
        ChannelSetup.prepare();
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = NotificationChannels.create(soundChannel.channelId, channelName, importance);
        notificationChannel.setGroup(soundChannelGroup.getId());
        // Navigation-guidance usage is attached to the sound; the vibration pattern waits 0 ms,
        // then vibrates 100 ms.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .build();
        notificationChannel.setVibrationPattern(new long[]{0, 100});
        notificationChannel.setSound(notificationSound, audioAttributes);
        notificationManager.createNotificationChannel(notificationChannel);
        return soundChannel.channelId;
    }

    /**
     * Called from onCreate on API 26 and up. The first old id serves as the check for the whole
     * old set; when it is present, all six old ids are deleted before the current channels are
     * created.
     */
    private void createSoundChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel("turf_sound_channel_1") != null) {
            // Delete the older set of sound channels
            notificationManager.deleteNotificationChannel("turf_sound_channel_1");
            notificationManager.deleteNotificationChannel("turf_sound_channel_2");
            notificationManager.deleteNotificationChannel("turf_sound_channel_3");
            notificationManager.deleteNotificationChannel("turf_sound_channel_4");
            notificationManager.deleteNotificationChannel("turf_sound_channel_5");
            notificationManager.deleteNotificationChannel("turf_sound_channel_6");
        }

        for (SoundChannel soundChannel : SoundChannel.values()) {
            createSoundChannel(soundChannel);
        }
    }

    /**
     * Scans the attached fragments in order and returns the first TurfMapFragment, or null while
     * the splash is still shown.
     */
    private TurfMapFragment findMainFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof TurfMapFragment) {
                return (TurfMapFragment) f;
            }
        }
        return null;
    }

    /**
     * When Play Services are unavailable, shows their error dialog with request code 5 and returns
     * false, which keeps onResume from starting registration.
     */
    private boolean checkPlayServices() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.showErrorDialogFragment(result, this, 5);
            return false;
        }
        return true;
    }

    private void updateRealMetrics() {
        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
    }


    /**
     * Only a non-null result is cached, so calls before the fragment is attached search again each
     * time.
     */
    public TurfMapFragment getMainFragment() {
        return mainFragment == null ? mainFragment = findMainFragment() : mainFragment;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Never copies the message into the chat.
     */
    public void notifyChat(FormattedMessage title, FormattedMessage msg, SoundChannel soundChannel) {
        notifyChannel(title, msg, soundChannel, false);
    }

    /**
     * Takes the channel path on API 26 and up; older versions pass only the sound file name.
     */
    public void notifyChannel(FormattedMessage title, FormattedMessage msg, SoundChannel soundChannel, boolean addMessageToChat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifyWithChannel(title, msg, soundChannel, addMessageToChat);
        } else {
            notifyLegacy(title, msg, soundChannel.soundName, addMessageToChat);
        }
    }

    public void notifyWithChannel(FormattedMessage title, FormattedMessage msg, SoundChannel soundChannel, boolean addMessageToChat) {
        // Example: last post at 10,000 and now at 10,400 gives 10,500 > 10,400, so nothing is
        // shown and the stored time is not updated.
        if (lastNotificationTime + 500 > System.currentTimeMillis()) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification opens this activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Splash.class), PendingIntent.FLAG_MUTABLE);

        // Create sound channel with the given sound and vibrate mode
        final String channelId = createSoundChannel(soundChannel);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notification)
                .setTicker(title.getText(this))
                .setAutoCancel(true)
                .setContentTitle(resources.getString(R.string.chat_notification_content_title))
                .setVibrate(new long[]{0, 100})
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText(msg.getText(this))
                .build();
        // Fixed id 2 makes each new notification replace the one still shown instead of stacking.
        notificationManager.notify(2, notification);
        if (addMessageToChat) {
            // Also posts the message through the map fragment's toaster, which needs the fragment
            // to be attached.
            getMainFragment().toaster.sendAction(msg, 0, (byte) 7);
        }
        lastNotificationTime = System.currentTimeMillis();
    }

    /**
     * Pre-channel path: vibration and sound are added only when preference settings 6 and 8 are
     * true.
     */
    public void notifyLegacy(FormattedMessage title, FormattedMessage msg, String sound, boolean addMessageToChat) {
        if (lastNotificationTime + 500 > System.currentTimeMillis()) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Splash.class), PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notification)
                .setTicker(title.getText(this))
                .setAutoCancel(true)
                .setContentTitle(resources.getString(R.string.chat_notification_content_title))
                .setContentText(msg.getText(this));

        if ((Boolean) preferences.getSetting((byte) 6)) {
            notificationBuilder = notificationBuilder.setVibrate(new long[]{0, 100});
        }
        if ((Boolean) preferences.getSetting((byte) 8)) {
            notificationBuilder = notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound));
        }
        Notification notification = notificationBuilder.build();
        notificationManager.notify(2, notification);
        if (addMessageToChat) {
            getMainFragment().toaster.sendAction(msg, 0, (byte) 7);
        }
        lastNotificationTime = System.currentTimeMillis();
    }

    /**
     * Returns at once when the map fragment is not resumed; otherwise it builds the toast on the
     * UI thread, so callers on any thread can use it. The toast sits at top center, below the
     * own-status view by its height plus 5 px. When asked, the text is also added to chat as a
     * system message with filterCode.
     */
    public void showToast(final FormattedMessage message, final int duration, final byte filterCode, final boolean addToChat) {
        final TurfMapFragment fragment = getMainFragment();
        if (!fragment.isResumedFlag()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View toastView = inflater.inflate(R.layout.toast_layout, null);

                TextView text = toastView.findViewById(R.id.text);
                text.setText(message.getText(Splash.this));

                Toast toast = new Toast(Splash.this);
                toast.setDuration(duration);
                toast.setView(toastView);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, fragment.ownStatusView.getHeight() + 5);
                toast.show();
                if (addToChat) {
                    ChatView.addSystemMessage(fragment, new ChatView.ChatMessageData(message.getText(Splash.this), null, false, filterCode));
                }
            }
        });
    }

    /**
     * Created in onCreate and cleared in onDestroy; notification and orientation code read boolean
     * settings from it.
     */
    public ImageCache preferences;

    /**
     * Waits 1.2 s so the splash stays visible, then replaces the content with the map fragment.
     * The screen may have been left or closed meanwhile, so the commit allows state loss.
     */
    private final Thread startThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // An interrupt only ends the wait early; the fragment swap still happens.
            try { Thread.sleep(1200); } catch (InterruptedException i) { }
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in_long, R.anim.fade_out)
                    .replace(android.R.id.content, new TurfMapFragment()).commitAllowingStateLoss();
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registration results are passed to Turf with the same listener, which then may start the
        // map or finish.
        Turf.onRegisterResult(requestCode, resultCode, data, registerListener);
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // A null configuration skips the orientation update and the super call but still reaches
        // the setting check below, which then locks portrait.
        if (newConfig != null) {
            orientation = newConfig.orientation;
            super.onConfigurationChanged(newConfig);
        }

        // With setting 15 true, open dialogs are told the new orientation; otherwise the screen is
        // locked to portrait. Metrics are refreshed in every case.
        if ((Boolean) preferences.getSetting((byte) 15) && newConfig != null) {
            BaseDialog.notifyOrientationChanged(newConfig.orientation);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        updateRealMetrics();
    }

    /**
     * The registered flag keeps startThread from starting twice. A Thread can only be started once
     * and a second start throws IllegalThreadStateException. Registration starts on every resume,
     * so onRegistered may arrive more than once.
     */
    private TurfRegisterInterface registerListener = new TurfRegisterInterface() {
        boolean registered = false;

        @Override
        public void onRegistered() {
            if (!registered) {
                startThread.start();
                registered = true;
            }
        }
        @Override
        public void userCancelled() { finish(); }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.splash);
        preferences = new ImageCache(this);
        resources = getResources();
        super.onCreate(savedInstanceState);
        // Below API 26 the volume keys are pointed at the notification stream; from 26 on the
        // sound channels are created up front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        } else {
            createSoundChannels();
        }
        TurfMapFragment.setFullscreen(true, getWindow());
        // A missing package name is ignored silently; any other failure is logged and the version
        // label stays as it was.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

            ((TextView) findViewById(R.id.version)).setText(resources.getString(R.string.splash_versionName, info.versionName) + " ");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
            Log.e("Splash", "Unable to get package info", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the caches held by preferences before the activity is torn down.
        preferences.clearCaches();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until the map fragment exists, keys get default handling; afterwards the fragment's
        // result decides whether the event is consumed.
        TurfMapFragment fragment = getMainFragment();
        if (fragment == null) {
            return super.onKeyDown(keyCode, event);
        }
        return fragment.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        TurfMapFragment fragment = getMainFragment();
        if (fragment == null) {
            return super.onKeyUp(keyCode, event);
        }
        return fragment.handleKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Metrics are refreshed first; registration starts on each resume, and only when Play
        // Services are available.
        updateRealMetrics();
        if (!checkPlayServices())
            return;

        Turf.startRegistration(this, registerListener);
    }
}
