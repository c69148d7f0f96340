package com.almenix.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host: it does Android's part for the app under Robolectric. Run with -Dsteps=FILE, it reads
 * one step a line and, after each, runs in turn every service the app started, delivers the local
 * broadcasts and prints each broadcast's action and extras:
 *   push LOCAL_FILE NAME                    copy a local file into the app's private files
 *   start SERVICE ACTION [EXTRA=VALUE ...]  start a service of the app (true/false, whole numbers
 *                                           as long, @array/NAME as its id, else text)
 *   bind CACHE_FILE                         bind to AudioCacheService and make that file current
 *   print NAME                              print one of the app's private files
 * Tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Shared by every test and by the shadow below. The constructor empties it, so each host
     * starts with no broadcasts recorded.
     */
    static final List<Intent> broadcasts = new ArrayList<>();
    static boolean print;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class in the order each first appeared, so run() idles them in that order.
     * An entry is dropped once its IntentService stops itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Counts up across all starts, so each onStartCommand gets a start id not used before.
     */
    private int startId;

    public AppHost() {
        broadcasts.clear();
        // Printing stays off for tests. Only steps() turns it on.
        print = false;
        // a fresh process: no broadcast manager left from before, deletes run as they are asked for
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void steps() throws Exception {
        print = true;
        for (String line : Files.readAllLines(new File(System.getProperty("steps")).toPath())) {
            String[] words = line.trim().split("\\s+");
            // Blank lines and lines starting with # are skipped before anything is echoed.
            if (line.trim().isEmpty() || words[0].startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            if (words[0].equals("push")) {
                Files.copy(new File(words[1]).toPath(), app.getFileStreamPath(words[2]).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else if (words[0].equals("start")) {
                Intent intent = new Intent(words[2]).setClassName(app, app.getPackageName() + "." + words[1]);
                for (int i = 3; i < words.length; i++) {
                    // Splits at the first '=', so a value may itself contain '='. A word with no
                    // '=' makes substring(0, -1) throw.
                    String name = words[i].substring(0, words[i].indexOf('=')), value = words[i].substring(name.length() + 1);
                    // Checked in this order: true/false first, then whole numbers put as long (7
                    // becomes 7L), then @array/ names turned into a resource id (0 when there is
                    // no such array), else plain text.
                    if (value.equals("true") || value.equals("false"))
                        intent.putExtra(name, Boolean.parseBoolean(value));
                    else if (value.matches("-?\\d+"))
                        intent.putExtra(name, Long.parseLong(value));
                    else if (value.startsWith("@array/"))
                        intent.putExtra(name, app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName()));
                    else
                        intent.putExtra(name, value);
                }
                start(intent);
            } else if (words[0].equals("bind")) {
                cacheService().setCurrentCache(words[1], false);
            } else if (words[0].equals("print")) {
                System.out.println(new String(Files.readAllBytes(app.getFileStreamPath(words[1]).toPath()), "UTF-8"));
            } else {
                throw new IllegalArgumentException("unknown step: " + line);
            }
            // Every step, push and print included, is followed by a full run, so started services
            // and broadcasts settle before the next line.
            run();
        }
    }

    /** The one instance of a service, created on its first start or bind. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Created once, so later starts and binds reach the same instance.
        if (!services.containsKey(cls))
            services.put(cls, Robolectric.buildService(cls).create());
        return (T) services.get(cls).get();
    }

    /** Binds to AudioCacheService as a client in this process does. */
    @SuppressWarnings("unchecked")
    AudioCacheService cacheService() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // The binder is cast to LocalBinder to get the service object. Any other binder type
        // throws ClassCastException.
        return ((LocalBinder<AudioCacheService>) service(AudioCacheService.class).onBind(intent)).getService();
    }

    /** Hands an intent to its service, as startService does. */
    void start(Intent intent) throws ClassNotFoundException {
        // The component's class name picks the service. A class that is missing or is not a
        // Service throws.
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
    }

    /** Runs every service the app started, and delivers the broadcasts, until nothing is left. */
    void run() throws ClassNotFoundException {
        boolean busy = true;
        // Repeats until a pass starts no new service, because running one service can start
        // another that must run too.
        while (busy) {
            busy = false;
            // Iterates over a copy because stopped services are removed from the map inside the
            // loop.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles its intents on its own worker looper. Idling only
                    // the main looper would leave them queued.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                    // A service that stopped itself is destroyed and forgotten, so its next start
                    // creates a fresh instance.
                    if (shadowOf(controller.get()).isStoppedBySelf())
                        services.remove(controller.get().getClass()).destroy();
                }
            }
            // Delivers the local broadcasts queued while the services ran.
            shadowOf(Looper.getMainLooper()).idle();
            // Hands each service the app started to that service. Any such start means one more
            // pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
                start(intent);
        }
    }

    /** Records, and for the steps prints, each local broadcast the app sends. */
    @Implements(value = LocalBroadcastManager.class, isInAndroidSdk = false)
    public static class BroadcastRecorder {
        @RealObject LocalBroadcastManager real;

        @Implementation
        protected boolean sendBroadcast(Intent intent) {
            // Locked because a broadcast can come from an IntentService's worker thread.
            synchronized (broadcasts) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println("broadcast " + intent.getAction());
                    if (intent.getExtras() != null)
                        for (String key : intent.getExtras().keySet())
                            System.out.println("  " + key + " = " + intent.getExtras().get(key));
                }
            }
            // The real sendBroadcast still runs after recording, so the app's own receivers get
            // the intent.
            return reflector(Sender.class, real).sendBroadcast(intent);
        }
    }

    /**
     * Reaches the unshadowed method, so calling it from the shadow does not recurse into
     * sendBroadcast above.
     */
    @ForType(LocalBroadcastManager.class)
    interface Sender {
        @Direct
        boolean sendBroadcast(Intent intent);
    }
}
