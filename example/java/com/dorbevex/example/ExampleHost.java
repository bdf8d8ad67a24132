/*
 * Drives the example app through Android's lifecycle from the test thread. launch resets the SDK's
 * static fields with newProcess, then start brings up the local backend and the activity. Every
 * later step (background, send, deliverBroadcast) ends in runAll, which repeats its passes until
 * one finds nothing to do. Launched activities are kept in a list whose last entry counts as
 * current, and the backend process stays in a static field across runs. newProcess must run before
 * the SDK is initialized again.
 */
package com.dorbevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.AttributeManager;
import com.dorbevex.android.internal.service.RequestService;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Android's part, played under Robolectric for the example app: it starts the backend stand-in,
 * gives the SDK a fresh process, launches activities, runs each service that the app started
 * (an IntentService's onHandleIntent on a worker thread, as Android does, while the main looper
 * keeps turning), sends due alarms and delivers broadcasts. Robolectric does none of this itself.
 */
public final class ExampleHost {

    /**
     * The port here must match the one that startBackend passes to the backend script.
     */
    public static final String BACKEND = "http://127.0.0.1:8088";

    /** Every activity intent the app started, in order. */
    public static final List<Intent> startedActivities = new ArrayList<>();

    /**
     * Controllers in launch order; currentController and currentActivity read the last entry, and
     * destroyFinishedActivities scans them all.
     */
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Captured once when the class loads; newProcess restores it, so a handler installed during an
     * earlier run does not carry over to the next.
     */
    private static final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Null until startBackend spawns a process; it stays set for the rest of the JVM, so later
     * runs reuse the same backend.
     */
    private static Process backend;

    private ExampleHost() {
    }

    /** Starts the example app in a fresh process, as its launcher would, and lets it settle. */
    public static ActivityController<ExampleActivity> launch() throws Exception {
        // The reset must come first, because start builds an activity whose onCreate calls
        // DorbeVex.init.
        newProcess();
        return start();
    }

    /** Starts the example app's activity in the current process and lets the app settle. */
    public static ActivityController<ExampleActivity> start() throws Exception {
        // Started before the activity is built, so the SDK's requests made during setup and runAll
        // have a server to reach.
        startBackend();
        // Robolectric's setup takes the activity through create, start and resume, so onCreate and
        // onResume have both run by the next line.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activities.add(controller);
        runAll();
        return controller;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the app to the background, as the home button would. */
    public static void background(ActivityController<?> controller) throws Exception {
        // Pause comes before stop, in Android's order; the SDK's reaction to leaving the
        // foreground is then worked off by runAll.
        controller.pause().stop();
        runAll();
    }

    /**
     * Does Android's work until none is left: main looper tasks that are due, started services,
     * started activities, finished activities and due alarms.
     */
    public static void runAll() throws Exception {
        boolean busy = true;
        while (busy) {
            // Runs the main-looper tasks that are due before each pass, so work posted by the
            // previous step is done before the next item is taken.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent service = shadowOf(app()).getNextStartedService();
            // Activities are polled only when no service is queued, so one item is handled per
            // pass and services always go first.
            Intent activity = service == null ? shadowOf(app()).getNextStartedActivity() : null;
            if (service != null) {
                runService(service);
                busy = true;
            } else if (activity != null) {
                startedActivities.add(activity);
                startActivity(activity);
                busy = true;
            } else {
                // Reached only when no service or activity is queued. Because of the
                // short-circuit, an alarm is sent only on a pass that destroyed no activity. The
                // loop stops once a pass does nothing.
                busy = destroyFinishedActivities() || sendNextAlarmDueBy(System.currentTimeMillis());
            }
        }
    }

    /** Lets maxMillis pass on the device: each alarm due by then is sent, in time order. */
    public static void runAlarmsWithin(long maxMillis) throws Exception {
        // Only sends alarms; the clock is not moved. An alarm set 20000 ms ahead stays queued when
        // maxMillis is 15000.
        long end = System.currentTimeMillis() + maxMillis;
        while (sendNextAlarmDueBy(end)) {
            // each alarm due by the end is sent in turn
        }
    }

    /** Sends a PendingIntent as the system would: to its receiver, service or activity. */
    public static void send(PendingIntent pendingIntent) throws Exception {
        // The shadow keeps the intent and kind the PendingIntent was made with, which decides
        // where it goes.
        ShadowPendingIntent shadow = shadowOf(pendingIntent);
        Intent intent = shadow.getSavedIntent();
        if (shadow.isBroadcast()) {
            deliverBroadcast(intent);
        } else if (shadow.isService()) {
            // This only queues the service; the runAll below picks it up and runs it through
            // runService.
            app().startService(intent);
        } else {
            app().startActivity(intent);
        }
        runAll();
    }

    /** Delivers a broadcast on the main thread: an explicit one to its receiver, others to all that match. */
    public static void deliverBroadcast(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component != null) {
            // An explicit broadcast gets a new receiver instance built by its no-argument
            // constructor, and onReceive is called directly on this thread.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            receiver.onReceive(app(), intent);
        } else {
            // An implicit broadcast goes through Robolectric's registry; matching receivers run
            // when the main looper idles in runAll.
            app().sendBroadcast(intent);
        }
        runAll();
    }

    /** The activity that the host launched last, or null. */
    public static Activity currentActivity() {
        return activities.isEmpty() ? null : (Activity) currentController().get();
    }

    /** The controller of the activity that the host launched last, or null. */
    public static ActivityController<?> currentController() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Everything the backend stand-in holds. */
    public static JSONObject backendState() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + "/state").openConnection();
        try (InputStream input = connection.getInputStream(); Scanner scanner = new Scanner(input, "UTF-8")) {
            // The "\A" delimiter makes the whole body one token. A refused connection or a
            // non-JSON body throws, which is what answers relies on.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private static void runService(Intent intent) throws Exception {
        // The intent must name a component; an implicit service intent has a null component and
        // fails here.
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        // Only create is run on the controller; the start is done by hand below.
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create();
        Service service = controller.get();
        if (service instanceof IntentService) {
            // Reflection is needed because onHandleIntent is protected on IntentService.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // A one-element array lets the worker thread hand its failure back to this thread.
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    onHandleIntent.invoke(service, intent);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            worker.start();
            // The main looper is idled every 5 ms or so while the worker runs, so work it posts to
            // the main thread gets done and the worker is not left waiting on it.
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(5);
            }
            if (failure[0] != null) {
                // The worker's failure is rethrown here as the cause, so the run fails on the test
                // thread instead of being lost with the thread.
                throw new AssertionError("onHandleIntent failed for " + intent, failure[0]);
            }
        } else {
            // A plain Service gets a single start with flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
        // The service is destroyed after every single start, so each queued intent gets a new
        // instance.
        controller.destroy();
    }

    private static void startActivity(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        // Intents that resolve to no activity, or to another package's activity, are dropped
        // without launching, although runAll has already added them to startedActivities.
        if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
            return;
        }
        try {
            Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // Added last, so the newly launched activity becomes the current one.
            activities.add(Robolectric.buildActivity(activityClass, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Destroys at most one activity per call; returning true makes runAll pass again and handle
     * the rest.
     */
    private static boolean destroyFinishedActivities() {
        for (ActivityController<?> controller : activities) {
            // The isDestroyed check keeps an activity that was already torn down from being
            // destroyed a second time.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
                return true;
            }
        }
        return false;
    }

    /** Sends the earliest scheduled alarm if it is due by the given time. */
    private static boolean sendNextAlarmDueBy(long time) throws Exception {
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager()).peekNextScheduledAlarm();
        // Example: with an alarm due at now + 2000 ms, runAll (time = now) leaves it queued, while
        // runAlarmsWithin(15000) sends it.
        if (next == null || next.triggerAtTime > time) {
            return false;
        }
        // The alarm is cancelled before sending so the next peek does not return it again; an
        // alarm the app sets while handling it is queued anew.
        alarmManager().cancel(next.operation);
        // send ends in runAll, so everything the alarm starts is worked off before the next alarm
        // is looked at.
        send(next.operation);
        return true;
    }

    /** What a new process of the app starts from: the SDK's static state as first loaded. */
    public static void newProcess() throws Exception {
        startedActivities.clear();
        activities.clear();
        // The open database is closed so the next init opens its own.
        if (Hub.getDatabase() != null) {
            Hub.getDatabase().close();
        }
        // A null target sets a static field. These names and values must follow the SDK's own
        // fields and initial values: a renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        setField(DorbeVex.class, null, "initDone", false);
        setField(Hub.class, Hub.INSTANCE, "init", false);
        setField(Hub.class, Hub.INSTANCE, "messageHandler", null);
        setField(Configuration.class, Configuration.INSTANCE, "init", false);
        setField(Configuration.class, Configuration.INSTANCE, "urlPack", null);
        setField(Configuration.class, Configuration.INSTANCE, "packageInfo", null);
        setField(Configuration.class, Configuration.INSTANCE, "sessionDuration", 120);
        ((List<?>) getField(Configuration.class, Configuration.INSTANCE, "listeners")).clear();
        setField(RequestService.class, null, "alarmSet", false);
        setField(RequestService.class, null, "sendPendingLogsIntent", null);
        setField(AttributeManager.class, null, "attributeManager", null);
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        // Play services reads the app's manifest meta-data once per process, through the first
        // context it is given. Robolectric keeps one process for every run, so it is read here, on
        // the run's own thread, before a connection thread left from an earlier run can read it
        // while that run's app is torn down.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app());
    }

    private static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Field.set unboxes the values passed above, such as false or 120, into primitive fields.
        field.set(target, value);
    }

    /** Starts the backend stand-in on the example's port unless one already answers there. */
    public static synchronized void startBackend() throws Exception {
        // Synchronized, so two callers cannot spawn two processes. A server already answering on
        // the port, even one not started here, is used as it is.
        if (backend != null || answers()) {
            return;
        }
        // The script and data paths are relative to the working directory, and the script's output
        // and errors go to one log file.
        backend = new ProcessBuilder("python3", "stubs/backend.py", "8088", "example/backend-data.json")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        // The process is destroyed when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        // Polls up to 100 times, 100 ms apart, so about 10 s. If the server still does not answer,
        // the method returns anyway and later requests fail.
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Any exception from backendState, refused connection or bad body alike, counts as not
     * answering.
     */
    private static boolean answers() {
        try {
            backendState();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
