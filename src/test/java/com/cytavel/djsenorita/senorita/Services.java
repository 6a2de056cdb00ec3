/*
 * Starts services, binds them and collects broadcasts in Robolectric without a system. start and
 * deliver take each intent from the shadow application's started-service queue and pass it to
 * onStartCommand on one lazily built instance per class. Intents registered with serveBinding are
 * skipped. Receivers added by record fill broadcasts, which find, count and actions search. await
 * repeats delivery and looper idling until a condition holds. Callers record before starting
 * anything and call stop afterwards.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does for the tests what the system does for the app: hands each started service its intents,
 * one instance a service class, and records the local broadcasts sent.
 */
final class Services {

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order; find and lastState depend on that order.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One instance per service class, created in get and destroyed in stop.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    /**
     * Bind intents wrapped in FilterComparison, so a lookup matches on action, component and other
     * filter fields and ignores extras.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
    /**
     * Increases with every delivery, so the first onStartCommand receives 1.
     */
    private int startId;

    /** Records every local broadcast with one of the given actions. */
    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds all of its categories, so broadcasts carrying
        // CATEGORY_DEFAULT are recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Each call adds its own receiver, so an action recorded twice shows up twice in
        // broadcasts.
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Destroys the services and forgets the recording, as the local broadcast manager outlives a
     * test.
     */
    void stop() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /** The instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            // create() runs onCreate before the instance is stored and returned.
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        // The cast holds because each instance is stored under its own class.
        return (T) service;
    }

    /**
     * Lets the app bind to a service with an intent of the given action (or none): the service's
     * instance answers, and the intent, which Robolectric also records as started, is not
     * delivered.
     */
    void serveBinding(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, context, type);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, type), get(type).onBind(intent));
    }

    /** Starts a service as a caller does, and hands on what that starts. */
    void start(Intent intent) {
        context.startService(intent);
        deliver();
    }

    /** Hands every started-service intent recorded so far to its service. */
    void deliver() {
        Intent intent;
        // getNextStartedService removes what it returns, so each intent is delivered once; intents
        // that services start during onStartCommand join the queue and are delivered in the same
        // loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                get(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                // A component class that does not exist is a test failure rather than a checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app's threads until the condition holds, for ten seconds at most. */
    void await(BooleanSupplier condition) {
        // The condition is checked only after a delivery and a looper pass, so even a condition
        // that already holds costs one round.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure lists the recorded broadcast actions to show how far the app got.
        fail("Timed out; broadcasts: " + actions());
    }

    /** Waits for a broadcast with the given action and returns it. */
    Intent awaitBroadcast(String action) {
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
