package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part that Robolectric leaves out: services are created on their first
 * start, get every recorded start command, hand their binders to the screens that bind them and
 * are destroyed once they stopped themselves; the main looper, the IntentService workers and the
 * AsyncTasks are run until nothing is left. The media player "plays" every source for PLAY_MS.
 */
public class AndroidHost {
    /**
     * Every data source reports this duration and a preparation delay of 0.
     */
    public static final int PLAY_MS = 60000;

    /** The services the screens bind: created up front, so their binders are there to hand out. */
    private static final Class<?>[] BOUND_SERVICES = {AudioService.class, AudioCacheService.class};
    /** The actions the screens bind them with, in the same order. */
    private static final String[][] BIND_ACTIONS = {
            {"com.fensanex.mohamed_ramadan.audio.action.START", "com.fensanex.mohamed_ramadan.audio.action.PLAY"},
            {"com.fensanex.mohamed_ramadan.AudioCache.action.START"}
    };

    private final Application app;
    private final ShadowApplication shadowApp;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    private int startId;

    public AndroidHost(Application app) {
        // This runs before anything else, so static state left by an earlier test in the same JVM
        // cannot leak into this host.
        freshProcess();
        this.app = app;
        shadowApp = shadowOf(app);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(PLAY_MS, 0));
        // AsyncTasks run on real threads. The counter is raised before the task is queued, so
        // run() never sees zero while a task is still pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // The bound services are created with a plain intent. Their binder is registered once per
        // action, because a bind intent is matched together with its action.
        for (int i = 0; i < BOUND_SERVICES.length; i++) {
            Class<?> cls = BOUND_SERVICES[i];
            Service service = service(cls, new Intent(app, cls));
            for (String action : BIND_ACTIONS[i]) {
                Intent intent = new Intent(action, null, app, cls);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            }
        }
    }

    /**
     * A new host is a new process: the app's static state from an earlier one (cache maps,
     * managers' playlists, the broadcast manager with the receivers of closed screens) is gone.
     */
    private static void freshProcess() {
        // These strings are field names and must match the fields of those classes.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        Audio542842_PlaylistManager.setCurrentPlaylist(null);
        Audio542850_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584379280_4c3e89271b_PlaylistManager.setPlaylist(null);
        Audioplayer_1584380269_b9293d93f8_PlaylistManager.setLoadedPlaylist(null);
    }

    /** The running service of that class, or null when it is not running. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller != null ? (T) controller.get() : null;
    }

    @SuppressWarnings("unchecked")
    private Service service(Class<?> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // The service is only created here. Its start commands arrive through deliverStarts.
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls, controller);
        }
        return controller.get();
    }

    /** Starts a screen as the launcher would, and runs everything it sets off. */
    public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        run();
        return controller;
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls)).get();
    }

    /** Runs the main looper, delivers started services and waits for the workers, until all is quiet. */
    public void run() {
        runUntil(null);
    }

    /**
     * As run(), but returns as soon as the condition holds, and does not wait for a busy worker
     * meanwhile: so a test can act while a download is still running.
     */
    public void runUntil(BooleanSupplier condition) {
        // A round that changes nothing ends the loop. After 1000 busy rounds the host gives up
        // with an AssertionError.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after the main looper has drained, before any further
            // work is done.
            if (condition != null && condition.getAsBoolean()) {
                return;
            }
            boolean busy = deliverStarts();
            // A service stopped from outside is destroyed at once, and that counts as activity for
            // this round.
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; busy = true) {
                destroy(ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName()));
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // The worker looper is read by its private field name. With a condition set,
                    // the worker is not drained here; the host only sleeps 5 ms, so a long
                    // download cannot block the next check of the condition.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    if (worker != null && !shadowOf(worker).isIdle()) {
                        if (condition == null) {
                            shadowOf(worker).idle();
                        } else {
                            sleep();
                        }
                        busy = true;
                    }
                }
            }
            // AsyncTasks are always waited for, even when a condition is set.
            while (runningTasks.get() > 0) {
                busy = true;
                sleep();
            }
            // The keys are copied first because destroy removes entries from the map during the
            // loop.
            for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
                // A service listed in BOUND_SERVICES is never destroyed here after stopping
                // itself, since the screens hold its binder. The list is checked, not any actual
                // binding.
                if (shadowOf(services.get(cls).get()).isStoppedBySelf() && !isBound(cls)) {
                    destroy(cls);
                    busy = true;
                }
            }
            // The host is at rest only when this round did nothing and the main looper is still
            // idle.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app never came to rest");
    }

    /**
     * Delivers the recorded start commands and returns whether there were any, leaving the
     * workers to run on: a test that cancels a running job sends its cancel while they do.
     */
    public boolean deliverStarts() {
        boolean delivered = false;
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; delivered = true) {
            Class<?> cls = ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
            // A service that is not running yet is created with its first start intent.
            service(cls, intent);
            // startId keeps rising across this host, starting at 1. The flags are always 0.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
        return delivered;
    }

    private boolean isBound(Class<?> cls) {
        for (Class<?> bound : BOUND_SERVICES) {
            if (bound == cls) {
                return true;
            }
        }
        return false;
    }

    /** Destroys a running service, as the system does once it is stopped. */
    public void destroy(Class<?> cls) {
        // The service is removed before it is destroyed. An unknown class is a no-op.
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
            // The system takes down a destroyed service's foreground notification; Robolectric
            // does it only from Service.onDestroy, which IntentService.onDestroy does not call.
            ShadowService shadow = shadowOf(controller.get());
            if (shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped()) {
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shadow.getLastForegroundNotificationId());
            }
        }
    }

    /** Lets time pass on the main looper (the media player's clock), running what falls due. */
    public void advance(long milliseconds) {
        // idleFor moves the main looper's clock forward and runs what falls due. run() then
        // settles everything that this set off.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(milliseconds));
        run();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts a row of a screen's list shows, "|"-separated. */
    public static String rowText(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // This fails when the row has no view holder, for example when the row is not laid out.
        return texts(list.findViewHolderForAdapterPosition(row).itemView);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Only the visibility of the TextView itself is checked. Each shown text is followed
            // by "|", as in "Episode|An episode.|".
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The context menu a long press on the row opens. */
    public static ContextMenuBuilder rowMenu(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the row menu's entry of that group, as the window hands it to the screen, and runs what follows. */
    public void chooseRowMenuEntry(Activity activity, int row, int group) {
        chooseRowMenuEntry(activity, row, group, null);
    }

    /** As chooseRowMenuEntry, but what follows runs only until the condition holds (runUntil). */
    public void chooseRowMenuEntry(Activity activity, int row, int group, BooleanSupplier condition) {
        ContextMenuBuilder menu = rowMenu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first entry of the group is chosen.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                runUntil(condition);
                return;
            }
        }
        throw new AssertionError("row " + row + " has no menu entry of group " + group);
    }
}
