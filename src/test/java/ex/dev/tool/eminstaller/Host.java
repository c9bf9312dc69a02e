package ex.dev.tool.eminstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part around the app, and no more: it creates the services and the app's own
 * activities that the app starts, fetches DownloadManager requests into their destinations and
 * reports them complete, answers uninstall requests (installs: HostSession), and idles the main
 * looper, until the work has ended. Intents to other programs are kept in {@link #sent}.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in the order step sees them: started activities not aimed at EmInstallerActivity
     * (including implicit ones with no component), then newly recorded broadcasts the host did not
     * send itself.
     */
    public final List<Intent> sent = new ArrayList<>();
    /**
     * Each EmInstallerActivity built, in creation order; tests index it, so get(1) is the second
     * screen opened by open or by step.
     */
    public final List<EmInstallerActivity> screens = new ArrayList<>();
    /** The URLs of the DownloadManager requests, in the order the app made them. */
    public final List<String> fetched = new ArrayList<>();
    /**
     * One controller per service class, so starting the same class again reuses the running
     * instance and only delivers another startCommand; the entry is removed once that service
     * stops itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Ids already fetched; requestMap keeps every request, so without this set each step would
     * fetch and report the same download again.
     */
    private final Set<Long> downloads = new HashSet<>();
    /**
     * Index into the shadow's broadcast list up to which entries are handled; with 5 recorded and
     * the counter at 3, the next step copies entries 3 and 4 into sent.
     */
    private int broadcasts;
    /**
     * Shared by all services and only incremented, so the first start of any service gets id 1 and
     * every later start gets a new id.
     */
    private int startId;

    public Host() {
        // each test is a new process: no LocalBroadcastManager of an earlier one
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Opens the start screen as Android does for this intent, then runs until the work ends. */
    public EmInstallerActivity open(Intent intent) {
        // The component is overwritten, so the intent always targets EmInstallerActivity whatever
        // the caller set.
        intent.setComponent(new ComponentName(app, EmInstallerActivity.class));
        // setup() drives the activity through create, start and resume before the host polls.
        ActivityController<EmInstallerActivity> screen = Robolectric.buildActivity(EmInstallerActivity.class, intent).setup();
        screens.add(screen.get());
        run();
        return screen.get();
    }

    /** Delivers a broadcast as Android does, then runs until the work ends. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Counting the test's own broadcast keeps step from copying it into sent.
        broadcasts++;
        run();
    }

    /** Fires an alarm by sending its PendingIntent, then runs until the work ends. */
    public void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // The PendingIntent's broadcast is recorded by the send, so moving the counter to the
        // list's size treats it as the host's own and keeps it out of sent.
        broadcasts = shadowOf(app).getBroadcastIntents().size();
        run();
    }

    public void run() {
        // Polls every 30 ms and stops after three idle polls in a row: busy, idle, busy, idle,
        // idle, idle takes six steps. This leaves time for background threads to post their
        // results back to the looper.
        int quiet = 0;
        while (quiet < 3) {
            quiet = step() ? 0 : quiet + 1;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Wrapped so callers need not declare InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    private boolean step() {
        // Read before idle(), which empties the queue, so tasks that were waiting count as work
        // done in this step.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            ComponentName component = intent.getComponent();
            // Only the app's own screen is built; anything else, including an intent with no
            // component, is recorded as sent to another program.
            if (component != null && component.getClassName().equals(EmInstallerActivity.class.getName())) {
                screens.add(Robolectric.buildActivity(EmInstallerActivity.class, intent).setup().get());
            } else {
                sent.add(intent);
            }
        }
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < all.size(); broadcasts++) {
            sent.add(all.get(broadcasts));
        }
        // fetchDownloads advances the counter for its completion broadcasts itself, so they do not
        // reach sent.
        busy |= fetchDownloads();
        // Delivers the results of uninstall requests the app made during this step.
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> service = services.get(cls);
            // A service that called stopSelf is destroyed and forgotten, so its next start builds
            // and creates a new instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
                busy = true;
            }
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Work still active or queued on AsyncTask's pool counts as busy, so run waits for
        // background tasks even when the looper is idle.
        return busy || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The started intent must name a component, because the service class is loaded from
            // its class name.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        ServiceController<? extends Service> service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls, service);
        }
        // Each start sets this intent and uses flags 0 with the next startId.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Android's DownloadManager: each new request is fetched into its destination and reported. */
    private boolean fetchDownloads() {
        // Robolectric's shadow keeps every enqueued request in this static map, keyed by download
        // id; it is read by reflection.
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        boolean busy = false;
        // Iterates over a copy so requests enqueued during the loop do not disturb it.
        for (Map.Entry<Long, DownloadManager.Request> entry : new ArrayList<>(requests.entrySet())) {
            if (!downloads.add(entry.getKey())) continue;
            busy = true;
            ShadowDownloadManager.ShadowRequest request = shadowOf(entry.getValue());
            fetched.add(request.getUri().toString());
            File destination = new File(request.getDestination().getPath());
            // URL.openStream fetches http: addresses such as those from serve, and file: addresses
            // too.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                destination.getParentFile().mkdirs();
                // The copied byte count becomes both the total and the progress, so a 5-byte file
                // reports 5 of 5.
                long size = Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setTotalSize(size);
                request.setBytesSoFar(size);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            // The cast stores a primitive long extra. Without it, Java would pick the Serializable
            // overload for the boxed Long key, and getLongExtra would not find it.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) entry.getKey()));
            broadcasts++;
        }
        return busy;
    }

    /** The last intent sent to another program with this action. */
    public Intent sent(String action) {
        // Searches from the end, so the most recent intent with that action wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        // The message lists everything that was sent, to show what arrived instead.
        throw new AssertionError("no intent " + action + " in " + sent);
    }

    /** Writes a file under the external storage root and gives its path. */
    public static String write(String name, String text) throws java.io.IOException {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), name);
        // Creates missing parent directories for names such as "dir/x.txt".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Serves each path's bytes from 127.0.0.1; gives the server's base URL. */
    public static String serve(Map<String, byte[]> files) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Looks up only the path part of the request, such as "/sync.json"; a query string is
            // ignored.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404, and -1 declares that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base URL has no trailing slash, so callers append paths that begin with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The rows of a screen as it shows them: title, summary, state and the state's colour. */
    public static List<String> rows(EmInstallerActivity screen) {
        ListView list = screen.findViewById(R.id.list_work_state);
        List<String> rows = new ArrayList<>();
        // getView with a null convert view inflates each row fresh, so all rows are read even if
        // the list shows only some.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView state = row.findViewById(R.id.text_work_state);
            rows.add(((TextView) row.findViewById(R.id.text_work_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.text_work_summary)).getText() + " | " + state.getText()
                    + " | " + (state.getCurrentTextColor() == Color.GREEN ? "green" : "red"));
        }
        return rows;
    }

    public static int percent(EmInstallerActivity screen) {
        return ((ProgressBar) screen.findViewById(R.id.progress_work)).getProgress();
    }

    /**
     * Dumps screens, sent intents, alarms, reboots and notification titles as text to show the
     * state when a test fails.
     */
    public void print(PrintStream out) {
        for (EmInstallerActivity screen : screens) {
            out.println("screen " + screen.getIntent().getExtras());
            for (String row : rows(screen)) out.println("  row " + row);
            out.println("  percent " + percent(screen));
            out.println("  download " + ((TextView) screen.findViewById(R.id.text_download)).getText());
        }
        for (Intent intent : sent) out.println("intent " + intent + " " + describe(intent.getExtras()));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            out.println("alarm " + new java.util.Date(alarm.triggerAtTime) + " " + shadowOf(alarm.operation).getSavedIntent());
        }
        int reboots = shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
        if (reboots > 0) out.println("reboot requested " + reboots + " time(s)");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            out.println("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }

    private static String describe(Bundle extras) {
        if (extras == null) return "";
        StringBuilder text = new StringBuilder();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Arrays are wrapped in an Object[] so deepToString prints their contents; an int[] of
            // 1 and 2 prints as "[[1, 2]]". A null value prints as "null".
            text.append(key).append('=').append(value != null && value.getClass().isArray()
                    ? java.util.Arrays.deepToString(new Object[] {value}) : value).append(' ');
        }
        return text.toString();
    }
}
