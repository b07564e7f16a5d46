/*
 * Holds the shared setup the Robolectric tests in this package depend on. Tests call reset first,
 * then start and bind services and create Broadcasts recorders against the fresh
 * LocalBroadcastManager. They then act and call idle, or waitFor when the work finishes on another
 * thread, before reading what was received. runNextService lets a test run a service that was only
 * started, by building it and invoking its handler synchronously.
 */
package com.ralnodor.lyodratrending;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's part in tests: starts and binds services as Android would, runs the services
 * they start and records the local broadcasts.
 */
final class TestHost {

    /**
     * Prefixes that tests complete with a field name, for example EXTRA + "FILE".
     */
    static final String EXTRA = "com.ralnodor.lyodratrending.extra.";
    static final String CACHE_BROADCAST = "com.ralnodor.lyodratrending.AudioCache.broadcast.";

    private TestHost() {
    }

    /**
     * Forgets what earlier tests left in static state: receivers of their services and their maps.
     */
    static void reset() throws Exception {
        // Setting both static fields to null makes LocalBroadcastManager.getInstance build a new
        // manager without earlier receivers, and leaves AudioCacheService's static cacheMaps
        // without the previous test's object.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"), AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts AudioCacheService with the START action; get() is the service, which a client
     * reaches through its binder.
     */
    static ServiceController<AudioCacheService> startCacheService() {
        Intent start = new Intent("com.ralnodor.lyodratrending.AudioCache.action.START");
        // START is delivered with startId 1; later commands in the tests use higher ids.
        return Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns an IBinder, so the unchecked cast assumes the service's binder is a
        // ServiceBinder.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /**
     * Runs the next service that the app started, as Android would, and delivers its broadcasts.
     */
    static Intent runNextService() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", intent);
        // The started intent names its component, so its class is loaded and built as a new
        // service that receives that same intent.
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        // onHandleIntent is protected on IntentService, so it is looked up there and made
        // accessible; invoke then runs it on this thread and fails if the started service is not
        // an IntentService.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
        return intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for work on other threads (FileDeleteTask) that ends on the main looper.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times with 10 ms pauses, about 2 s, idling the main looper each round so
        // results posted back from other threads run before the condition is checked.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Records the local broadcasts with the given actions.
     */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category also match;
            // broadcasts without categories match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents are kept in arrival order, so last returns the most recent match.
            received.add(intent);
        }

        List<Intent> withAction(String action) {
            List<Intent> intents = new ArrayList<>();
            for (Intent intent : received)
                if (action.equals(intent.getAction()))
                    intents.add(intent);
            return intents;
        }

        Intent last(String action) {
            List<Intent> intents = withAction(action);
            // The list is turned into null when empty, so the test fails with the action as its
            // message before get would throw.
            assertNotNull(action, intents.isEmpty() ? null : intents);
            return intents.get(intents.size() - 1);
        }
    }
}
