/*
 * Runs as a foreground service that feeds device location into the Turf instance it creates.
 * onCreate stores a weak static reference to itself, broadcasts serviceCreated over
 * LocalBroadcastManager for Turf's receiver and posts the foreground notification. Turf then calls
 * createTurf, and later startLocationTracking registers the GPS, network and GNSS status
 * listeners. Network fixes are tagged and passed on to the GPS listener, which drops network
 * updates after the first GPS fix and stops everything when it suspects a mock location; otherwise
 * it forwards the fix to the engine in microdegrees. GNSS stopping or a failed start ends turfing,
 * and onDestroy removes the listeners and drops the Turf.
 */
package com.daldezo.turf;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import java8.util.Optional;

public class TurfForegroundService extends Service {
    /**
     * Held weakly, so the static reference does not keep a destroyed service alive. getInstance is
     * empty until onCreate runs, and again once the reference is collected.
     */
    private static WeakReference<TurfForegroundService> instance;

    /**
     * Sent as its name string under "type" and read back by Turf's receiver with valueOf.
     */
    enum ServiceEvent {
        serviceCreated
    }

    /**
     * Stays empty until startLocationTracking finds a LocationManager, so stopLocationListening
     * does nothing before then.
     */
    private Optional<LocationManager> locationManager = Optional.empty();
    /**
     * Set by createTurf and cleared in onDestroy; the listeners ignore fixes while it is empty.
     */
    private Optional<Turf> turf = Optional.empty();

    // get all location data as fast as possible
    private final LocationListener gpsListener = new BaseLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            Turf turfInstance = TurfForegroundService.this.turf.orElse(null);
            if (turfInstance == null) {
                return;
            }
            // Any fix without the networkLocation extra counts as a GPS fix.
            boolean networkLocation = Optional.ofNullable(location.getExtras())
                    .map((extras) -> extras.getBoolean("networkLocation", false))
                    .orElse(false);
            // The first GPS fix unregisters the network listener, so from then on only GPS feeds
            // the engine.
            if (!networkLocation) {
                TurfForegroundService.this.locationManager.ifPresent(this::removeNetworkUpdates);
            }
            // Any of three checks flags a mock: the fix's own flag, the mock-location app op being
            // allowed for this app, or addTestProviders returning true. addTestProviders also
            // returns true when no LocationManager is set.
            final boolean mockLocation = location.isFromMockProvider() || TurfForegroundService.this.isMockLocationAppOp() || TurfForegroundService.this.addTestProviders();

            // On a suspected mock the service stops listening and reports MOCK_LOCATION_ENABLED to
            // the engine's listener, without forwarding the fix.
            if(mockLocation) {
                stopLocationListening();
                turfInstance.shared.cc();
                turfInstance.shared.listener.error(ConnectionStatus.MOCK_LOCATION_ENABLED);
                return;
            }
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // Converts degrees to integer microdegrees, truncated toward zero; a latitude of
            // 59.3293 gives 59329300.
            final int[] geo = new int[]{(int) (latitude * 1E6), (int) (longitude * 1E6)};
            TurfForegroundService.this.locationManager.ifPresent((manager) -> {
                turfInstance.shared.updateLocation(location, location.getTime(), geo, manager);
            });
        }

        private void removeNetworkUpdates(LocationManager manager) {
            manager.removeUpdates(TurfForegroundService.this.networkListener);
        }
    };

    // marks network fixes and forwards them to the GPS listener
    private final LocationListener networkListener = new BaseLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            // Creates the extras Bundle when it is absent, so the tag reaches the GPS listener.
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
                location.setExtras(extras);
            }
            extras.putBoolean("networkLocation", true);

            // Sends the fix through the same mock check and engine update as GPS fixes.
            TurfForegroundService.this.gpsListener.onLocationChanged(location);
        }
    };

    /**
     * Only onStopped does work: when the GNSS engine stops, the Turf stops turfing.
     */
    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
        }

        @Override
        public void onStarted() {
            super.onStarted();
        }

        @Override
        public void onStopped() {
            TurfForegroundService.this.turf.ifPresent(Turf::stopTurfing);
        }
    };

    /**
     * Used as a filter before the cast in asLocationManager, so a service that is not a
     * LocationManager yields an empty Optional.
     */
    private static boolean isLocationManager(Object o) {
        return o instanceof LocationManager;
    }

    private static LocationManager asLocationManager(Object o) {
        return (LocationManager) o;
    }

    private static void logLocationError() {
        Log.e(TurfForegroundService.class.getName(), "Could not listen on location updates");
    }

    /**
     * Static synchronized, so it shares the class lock with the write in onCreate.
     */
    public synchronized static Optional<TurfForegroundService> getInstance() {
        return Optional.ofNullable(instance).map(WeakReference::get);
    }

    /**
     * Called only on Android O and later, where notification channels exist.
     */
    private String createNotificationChannel() {
        final String channelId = "turf_service_id";
        final String channelName = "Turf Background Service";
        final NotificationChannel chan = NotificationChannels.create(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert nm != null;
        nm.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The instance is stored before the broadcast goes out, so Turf's receiver can find it. If
     * Turf.activityClass is null, the exception is caught and logged, and no foreground
     * notification is shown.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            synchronized (TurfForegroundService.class) {
                instance = new WeakReference<>(this);
            }
            sendEvent(ServiceEvent.serviceCreated);
            startForegroundNotification(Turf.activityClass);
        } catch (Exception e) {
            Log.e("TURF", "Could not create notification", e);
        }
    }

    /**
     * Clearing turf makes the listeners ignore any fix that arrives late.
     */
    @Override
    public void onDestroy() {
        stopLocationListening();
        this.turf = Optional.empty();
        Log.d(TurfForegroundService.class.getName(), "onDestroy");
        super.onDestroy();
    }

    /**
     * A zero interval and zero distance ask for every update. This needs the location permissions
     * that startTurfing requests; a failure here is caught in startLocationTracking.
     */
    private void requestLocationUpdates(LocationManager manager) {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, gpsListener);
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, networkListener);
        manager.registerGnssStatusCallback(gnssCallback);
    }

    /**
     * This is the only place turfing is set to true; Turf.stopTurfing clears it.
     */
    private static void setTurfing(Turf turf) {
        turf.turfing = true;
    }

    private void sendEvent(ServiceEvent serviceCreated) {
        broadcastEvent(serviceCreated, new Bundle());
    }

    /**
     * Writes the event name into the bundle under "type" and sends it with action
     * "turf-service-filter", the filter Turf registers.
     */
    private void broadcastEvent(ServiceEvent event, Bundle data) {
        Intent intent = new Intent("turf-service-filter");
        data.putString("type", event.name());
        intent.putExtra("turf-service-message", data);
        LocalBroadcastManager.getInstance(TurfForegroundService.this).sendBroadcast(intent);
    }

    /**
     * Throws NullPointerException when activityClass is null, which onCreate catches.
     */
    private void startForegroundNotification(Class activityClass) {
        if (activityClass == null) {
            throw new NullPointerException("activityClass is null!");
        }
        CharSequence text = getText(StringIds.serviceText);

        // Below Android O the builder gets an empty channel id, since there are no channels on
        // those versions.
        String channelId = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        // Tapping the notification opens the registered activity class.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, activityClass), PendingIntent.FLAG_MUTABLE);
        // Set the info for the views that show in the notification panel.
        final NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this, channelId);

        builder.setSmallIcon(LayoutIds.notificationIcon)  // the status icon
                .setTicker(text)  // the status text
                .setWhen(System.currentTimeMillis())  // the time stamp
                .setContentTitle(getText(StringIds.serviceTitle))  // the label of the entry
                .setContentText(text)  // the contents of the entry
                .setContentIntent(pendingIntent);  // The intent to send when the entry is clicked
        // Promotes the service to the foreground with this notification id, as required after
        // startForegroundService.
        startForeground(9442, builder.build());
    }

    /**
     * Returns true when the mock-location app op is allowed for this package. A missing manager or
     * any exception counts as false.
     */
    private boolean isMockLocationAppOp() {
        try {
            final AppOpsManager opsManager = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
            if (opsManager == null) {
                return false;
            }
            String packageName = getPackageName();
            int mode = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), packageName);
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers and enables GPS and network test providers on the stored manager. It returns true
     * when both succeed or when no manager is stored, and false at the first exception.
     */
    private boolean addTestProviders() {
        final String[] providers = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        final LocationManager manager = this.locationManager.orElse(null);
        if (manager == null) return true;
        for (String name : providers) {
            try {
                if (name.contentEquals(LocationManager.GPS_PROVIDER)) {
                    manager.addTestProvider(name, false, false, false, false, true, true, true, 1, 3);
                } else {
                    manager.addTestProvider(name, false, false, false, false, true, true, true, 1, 1);
                }
                manager.setTestProviderEnabled(name, true);
                manager.setTestProviderStatus(name, LocationProvider.AVAILABLE, Bundle.EMPTY, System.currentTimeMillis());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the location listeners before delegating.
     */
    @Override
    public boolean stopService(Intent name) {
        stopLocationListening();
        return super.stopService(name);
    }

    /**
     * Unregisters all three listeners that requestLocationUpdates registered.
     */
    private void removeLocationUpdates(LocationManager manager) {
        manager.removeUpdates(gpsListener);
        manager.removeUpdates(networkListener);
        manager.unregisterGnssStatusCallback(gnssCallback);
    }

    protected void stopLocationListening() {
        locationManager.ifPresent(this::removeLocationUpdates);
    }

    /**
     * Replaces any earlier Turf. The new Turf's constructor also stops location listening on this
     * service.
     */
    public Optional<Turf> createTurf(TurfListener listener) {
        this.turf = Optional.of(new Turf(getApplicationContext(), listener));
        return turf;
    }

    /**
     * Resolves the LocationManager, then registers the listeners or logs when none is found, then
     * marks the Turf as turfing even if no manager was found. Any exception, such as a permission
     * failure, is logged and ends turfing; that call does nothing if turfing was not yet set.
     */
    void startLocationTracking() {
        try {
            final Optional<Object> locationSystemService = Optional.ofNullable(this.getSystemService(Context.LOCATION_SERVICE));
            this.locationManager = locationSystemService
                    .filter(TurfForegroundService::isLocationManager)
                    .map(TurfForegroundService::asLocationManager);
            this.locationManager.ifPresentOrElse(this::requestLocationUpdates, TurfForegroundService::logLocationError);

            turf.ifPresent(TurfForegroundService::setTurfing);
        } catch (Exception e) {
            Log.e(TurfForegroundService.class.getName(), "Could not listen on location updates", e);
            turf.ifPresent(Turf::stopTurfing);
        }
    }
}
