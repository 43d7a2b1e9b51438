package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the Android host (the start): Robolectric starts nothing by itself. This class launches the manifest's
 * launcher activity and, until the app is idle, creates the services it starts, launches the activities it starts
 * (returning their results to the caller) and answers permission requests as a user who taps Allow; like a phone, it
 * refuses the mock-location app-op to the app. Then it prints what is on screen and saves a PNG of the window under
 * target/. A start is a new process: it first closes the activities an earlier start in this JVM left open.
 * Run: see README (start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The activities in the order they were started, the newest last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** The activities launched in this JVM and not yet closed by a later start. */
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private long lastStep = System.currentTimeMillis();

    @Test
    public void start() throws Exception {
        // -Dhost.token=T starts as an installed app that has signed in already.
        if (System.getProperty("host.token") != null) {
            signIn(System.getProperty("host.token"));
        }
        run(Long.getLong("host.seconds", 8) * 1000);
        Activity top = top();
        System.out.println("On screen (" + top.getClass().getName() + "):");
        print(top.getWindow().getDecorView(), "  ");
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /** Stores the sign-in token that an installed app which has signed in already keeps. */
    public static void signIn(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("p_turf_shared_pref", 0).edit().putString("token", token).commit();
    }

    /** Launches the launcher activity, then plays the host until nothing new happens for a second or time is up. */
    public void run(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ActivityController<? extends Activity> earlier : launched) earlier.close();
        launched.clear();
        // A phone answers the mock-location app-op with MODE_ERRORED unless the user chose this app as the mock-location app.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Android creates the content providers of the manifest before the first activity.
        android.content.pm.ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (int i = 0; providers != null && i < providers.length; i++) {
            Robolectric.setupContentProvider(Class.forName(providers[i].name).asSubclass(android.content.ContentProvider.class), providers[i].authority);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        launch(launch, null);
        long end = System.currentTimeMillis() + millis, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2500) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
            }
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** One round of the host's work; true when something happened. */
    public boolean step() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The main looper's clock goes with the real one, so delayed posts and animations come due.
        long now = System.currentTimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(now - lastStep));
        lastStep = now;
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, service).create().startCommand(0, 0).get());
            busy = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            ShadowActivity shadow = shadowOf(activity);
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                // A start for a result is listed both ways.
                ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
                launch(started, forResult != null && forResult.intent.filterEquals(started) ? activity : null);
                return true;
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                busy = true;
            }
            if (activity.isFinishing() && !activity.isDestroyed()) {
                ActivityController<? extends Activity> controller = stack.remove(i);
                controller.pause().stop().destroy();
                Activity parent = callers.remove(activity);
                if (parent != null) {
                    shadowOf(parent).receiveResult(requests.remove(activity), shadow.getResultCode(), shadow.getResultIntent());
                }
                if (!stack.isEmpty() && !top().isFinishing()) {
                    stack.get(stack.size() - 1).resume();
                }
                return true;
            }
        }
        return busy;
    }

    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final java.util.Map<Activity, Activity> callers = new java.util.HashMap<>();
    private final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();

    private void launch(Intent intent, Activity caller) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ResolveInfo target = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
        if (intent.getComponent() == null && (target == null || !app.getPackageName().equals(target.activityInfo.packageName))) {
            System.out.println("Leaves the app: " + intent);
            return;
        }
        String name = target != null ? target.activityInfo.name : intent.getComponent().getClassName();
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        launched.add(controller);
        if (caller != null) {
            callers.put(controller.get(), caller);
            requests.put(controller.get(), intent);
        }
        System.out.println("Started " + type.getName());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
