package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AdHocHttpClient;
import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Test harness: plays the parts of the host app (manifest meta-data, a launcher activity) and of
 * Android (starting the activities the SDK asks for, delivering results, resuming what is below a
 * finished activity), with the server stand-in on a loopback port behind the server URL setting.
 */
public class Host extends ExternalResource {

    public Application app;
    public StandInServer server;
    public final Set<String> granted = new HashSet<>();
    /**
     * The back stack as Host models it: the last entry is the top, and a finished entry is removed
     * at once.
     */
    private final List<Entry> stack = new ArrayList<>();

    /**
     * requestCode is negative for a plain start, which asks for no result; caller is the screen
     * that was on top when this one launched, and it gets the result when this one finishes.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        final Intent intent;
        /**
         * Tracks whether onResume is current, so pauseTop, resume and finish never send pause or
         * resume twice.
         */
        boolean resumed;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    // The SDK keeps its singletons in static fields, which outlive a test's Application: each Host
    // starts from a new process's state. Fields listed as "Class#field" go back to null/false/0.
    private static final String[] STATICS = {
            "LanravoApplicationDelegate#mLanravoApplicationDelegate", "LanravoControlCenter#mControlCenter",
            "LanravoControlCenter#settings", "storage.LanravoPreferences#sInstance", "storage.LanravoUserPreferences#sInstance",
            "util.LoginUtil#mInstance", "sso.AccountAuthController#instance", "sso.LanravoAccount.LanravoAccountManager#instance",
            "db.LanravoDBHelper#sInstance", "util.AbortObserver#sInstance", "util.music.LanravoAudioController#sInstance",
            "api.ApiCommon#sInstance", "react.modules.LanravoModule#sInstance", "activity.home.HomeActivity#sHomeActivity",
            "activity.home.HomeActivity#sReactInstanceManager", "activity.home.HomeActivity#sHasCheckedWelcomeBack",
            "activity.home.HomeActivity#hasMatchResult", "activity.LoadingActivity#mLoadingActivity",
            "context.LanravoContext#currentMatch", "context.LanravoContext#currentTournament", "context.LanravoContext#isScoreReported", "context.LanravoContext#replayResultCode",
            "fragment.dialog.ProgressModalDialog#sShown", "fragment.dialog.ProgressModalDialog#sManager",
            "react.LanravoReactBridge$PackageLoader#sPayPalPackage", "react.LanravoReactBridge$PackageLoader#sBillingPackage",
            "react.LanravoReactBridge$PackageLoader#sExtraDimensionsPackage", "react.modules.ReactStyleManagerModule#mReactController",
            "react.modules.ReactStyleManagerModule#mThemeMap", "react.modules.ReactStyleManagerModule#mMergedThemeMap",
            "react.modules.ReactStyleManagerModule#mThemeJsonString", "react.modules.ReactStyleManagerModule#mThemeJson",
            "util.CrashlyticsUtils#crashlyticsUtils", "util.LanravoRandomUtils#sInstance", "push.PushRoutingService$Monitor#sActiveHome",
            "push.PushRoutingService$Monitor#sActiveCount", "activity.home.PushNotificationHelper#mShowingNotification",
            "mopub.mobileads.AdProviderMoPub#mInterstitial", "sync.YojimboSyncBridge#sMatch", "sync.YojimboSyncBridge#sTournament",
            "sync.YojimboSyncBridge#sCompletion", "sync.YojimboClient#sTournament", "util.ReplayUtil#mClient", "util.ReplayUtil#mHandler", "util.LocationUtils#sLastLocation",
            "util.ApplicationBackgroundMonitor#sSyncNotificationTitle", "util.music.LanravoAudioController#sBackgroundMusicAsset",
            "util.music.LanravoAudioController#sBackgroundMusicResId"};

    /**
     * A field that no longer exists makes Class.forName or getDeclaredField throw, which stops the
     * test before it starts.
     */
    private static void resetStatics() throws ReflectiveOperationException {
        for (String entry : STATICS) {
            String[] parts = entry.split("#");
            Field field = Class.forName("com.lanravo." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            Class<?> type = field.getType();
            // Only boolean and int primitives get a value of their own; a field of any other
            // primitive type makes set throw on null.
            field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null);
        }
        // The process lifecycle starts again too: a new registry, no activity started or resumed.
        Object owner = ProcessLifecycleOwner.get();
        // A new registry starts in its initial state, and observers added in a previous test stay
        // with the old one.
        setField(owner, "mRegistry", new LifecycleRegistry((LifecycleOwner) owner));
        setField(owner, "mStartedCounter", 0);
        setField(owner, "mResumedCounter", 0);
        // Both flags set and both counters at zero, as in a fresh process where nothing has
        // started yet.
        setField(owner, "mPauseSent", true);
        setField(owner, "mStopSent", true);
        // FileUpdate's static client is replaced as well, so no client built in an earlier test
        // carries over.
        Field client = Class.forName("com.lanravo.storage.FileUpdate").getDeclaredField("HTTP_CLIENT");
        client.setAccessible(true);
        client.set(null, new AdHocHttpClient(null));
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Override
    protected void before() throws Exception {
        // Statics go back first: the provider setup and the preferences call below build SDK
        // singletons, and these must be fresh ones bound to this test's Application.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Android creates the providers that the manifest declares before any screen starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Port 0 lets the system pick a free port; the URL is known only after start, so
        // setServerUrl comes last.
        server = StandInServer.start(0);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ApplicationInfo info = packageManager.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // Package info built without manifest meta-data has a null bundle.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("lanravo_game_id", "1");
        info.metaData.putString("lanravo_environment", "sandbox");
        ComponentName game = new ComponentName(app, ExampleGameActivity.class);
        // A launcher entry for the game, so a MAIN/LAUNCHER lookup in this package finds
        // ExampleGameActivity.
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);
        LanravoPreferences.instance(app).setServerUrl(server.url());
    }

    /** Starts an activity as Android would for the given intent. */
    public void start(Intent intent) {
        // Starting from the application context needs NEW_TASK on Android. The start is only
        // recorded here; step() picks it up later with a negative request code.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public Activity top() {
        // Null when the stack is empty; callers that dereference it need a screen up first.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper and the activity starts and finishes until done() holds; false on timeout. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        // The timeout is in wall-clock time, while each step moves the looper's clock 50 ms. With
        // at most one step per 10 ms, a 10000 ms timeout runs at most 1000 steps, up to 50 s of
        // looper time. done is checked only after a step, so at least one step always runs.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Runs for the given time, for a screen to settle. */
    public void runFor(long ms) {
        // done never holds, so this always runs for the whole time.
        runUntil(() -> false, ms);
    }

    public boolean runUntilTop(Class<? extends Activity> screen, long timeoutMs) {
        return runUntil(() -> screen.isInstance(top()), timeoutMs);
    }

    private void step() {
        // The main looper's clock moves on 50 ms a step (each step sleeps 10 ms for the network threads).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // At most one activity start and one service start are taken per step; any more wait for
        // later steps.
        ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        if (next != null) {
            launch(next);
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            runService(service);
        }
        // Top down, and finish removes only the entry at i, so the lower indices stay valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                finish(entry);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(ShadowActivity.IntentForResult next) {
        Intent intent = next.intent;
        // A permission request opens no screen: the result goes straight to the top screen, which
        // must exist.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The player grants the permissions listed in granted and denies the others.
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = granted.contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (granted.contains(names[i])) {
                    // Granting on the shadow also makes later permission checks pass.
                    shadowOf(app).grantPermissions(names[i]);
                }
            }
            top().onRequestPermissionsResult(next.requestCode, names, results);
            return;
        }
        if (intent.getComponent() == null) {
            // An implicit intent is resolved against this package manager; one that nothing
            // resolves keeps a null component.
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            // Another app's screen (a browser, a share sheet, a system prompt): it is not run here.
            // One asked for a result answers at once: OK where the player accepts it (its
            // component, flattened, is in granted), cancelled otherwise.
            System.out.println("Leaves to: " + intent);
            // A negative request code means no result is awaited.
            if (next.requestCode >= 0) {
                boolean accepted = intent.getComponent() != null && granted.contains(intent.getComponent().flattenToString());
                // The result goes to the current top screen, with no data.
                shadowOf(top()).receiveResult(intent, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            return;
        }
        Class<? extends Activity> screen;
        try {
            screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Read before the previous top is paused or a new entry is added, so it is the screen
        // below the new one.
        Activity caller = top();
        // A running instance (not one that is finishing) is reused: CLEAR_TOP closes what is above
        // it, REORDER_TO_FRONT brings it forward; either way it gets the intent.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (clearTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            // Searched from the top, so the topmost matching instance is the one reused; if none
            // matches, a new instance is built.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (entry.controller.get().getClass() == screen && !entry.controller.get().isFinishing()) {
                    // Each entry above is finished from the top down, so every result reaches its
                    // caller. These finishes may already resume the kept entry, in which case
                    // resume below does nothing.
                    while (clearTop && stack.size() > i + 1) {
                        finish(stack.get(stack.size() - 1));
                    }
                    if (!clearTop) {
                        // An entry that was already on top is paused here and resumed below.
                        pauseTop();
                        stack.remove(entry);
                        stack.add(entry);
                    }
                    entry.controller.newIntent(intent);
                    resume(entry);
                    return;
                }
            }
        }
        // The screen below is paused but not stopped while it is covered, and stays that way until
        // it is on top again.
        pauseTop();
        Entry entry = new Entry(Robolectric.buildActivity(screen, intent), caller, next.requestCode, intent);
        stack.add(entry);
        // setup runs the new screen through to resumed, so resumed is set without calling resume.
        entry.controller.setup();
        entry.resumed = true;
    }

    private void pauseTop() {
        if (!stack.isEmpty() && stack.get(stack.size() - 1).resumed) {
            stack.get(stack.size() - 1).controller.pause();
            stack.get(stack.size() - 1).resumed = false;
        }
    }

    private void resume(Entry entry) {
        if (!entry.resumed) {
            entry.controller.resume();
            entry.resumed = true;
        }
    }

    /** An IntentService handles its intent at once; other services are created and started. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // An IntentService handles its intent synchronously and is destroyed at once. Any
            // other service is started with flags 0 and start id 1 and is never destroyed here.
            // Each start builds a new instance, and the intent must name its component.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(Entry entry) {
        // Read before the removal, which changes the top.
        boolean wasTop = entry == stack.get(stack.size() - 1);
        stack.remove(entry);
        ShadowActivity shadow = shadowOf(entry.controller.get());
        if (entry.resumed) {
            entry.controller.pause();
        }
        entry.controller.stop().destroy();
        // As on Android, the result arrives after the finished screen is destroyed and before its
        // caller resumes. A caller that is already destroyed gets nothing.
        if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isDestroyed()) {
            shadowOf(entry.caller).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        // A new top that is itself finishing is not resumed; the next step finishes it.
        if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
            resume(stack.get(stack.size() - 1));
        }
    }

    /** The player goes to another app: every screen pauses and stops, as Android does, and stays. */
    public void leaveApp() {
        // A screen that is already paused is still stopped, so every entry ends up stopped.
        for (Entry entry : stack) {
            if (entry.resumed) {
                entry.controller.pause();
                entry.resumed = false;
            }
            entry.controller.stop();
        }
    }

    /** The player comes back to the app: the screens start again and the top one resumes, as Android does. */
    public void comeBack() {
        // Expects a stack stopped by leaveApp with at least one screen on it; an empty stack makes
        // get throw.
        for (Entry entry : stack) {
            entry.controller.restart();
        }
        resume(stack.get(stack.size() - 1));
    }

    /** Launches the SDK from the example game as a new player and plays on from the welcome screen to home. */
    public HomeActivity launchToHome() {
        start(new Intent(app, ExampleGameActivity.class));
        if (!runUntilTop(WelcomeActivity.class, 30000)) {
            throw new AssertionError("no welcome screen; top is " + top());
        }
        // The Play button can appear after the welcome screen is up, so it is waited for
        // separately.
        if (!runUntil(() -> top().findViewById(R.id.welcome_play) != null, 10000)) {
            throw new AssertionError("no Play button on the welcome screen");
        }
        top().findViewById(R.id.welcome_play).performClick();
        if (!runUntilTop(HomeActivity.class, 10000)) {
            throw new AssertionError("no home screen; top is " + top());
        }
        // Lets the home screen settle before it is handed back.
        runFor(500);
        return (HomeActivity) top();
    }

    /** Draws the top screen into a PNG. */
    public void screenshot(String path) throws IOException {
        View root = top().getWindow().getDecorView();
        // A fixed 480x800 px layout with EXACTLY specs, so the image size does not depend on the
        // configured display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Closes every screen, as Android does when the process ends, and stops the server. */
    @Override
    protected void after() {
        // Top down, so every result reaches a caller that is not yet destroyed. The server stops
        // only after the screens that may still call it are gone.
        while (!stack.isEmpty()) {
            finish(stack.get(stack.size() - 1));
        }
        server.stop();
    }
}
