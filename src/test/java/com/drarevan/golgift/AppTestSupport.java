/*
 * Supplies shared setup for the app's Robolectric tests: before each test it starts a ShopServer
 * and keeps it in server. Static helpers pump the main looper until asynchronous work finishes.
 * initialize and login each register a listener that writes into a one-element array, start the
 * work, and block in waitFor until that array changes. resetStatics uses reflection to overwrite
 * static and singleton fields of ThisApp, InternetMonitor, Authentication and Glide.
 */
package com.drarevan.golgift;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.util.Initializer;
import com.drarevan.golgift.util.InternetMonitor;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh stand-in shop server for each test and helpers that let the main
 * looper run while Volley and Glide answer from their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Holds a newly started server for each test; a test can stop it to make requests fail.
     */
    protected ShopServer server;

    @Before
    public void startServer() {
        // JUnit runs this @Before method of the base class ahead of any @Before methods in
        // subclasses.
        server = ShopServer.start();
    }

    /**
     * Points ThisApp's static context at the given app. It clears InternetMonitor's monitor,
     * Glide's singleton, and the credential and listener on Authentication.instance. It also drops
     * ThisApp's Volley request queue.
     */
    static void resetStatics(android.content.Context app) {
        try {
            set(ThisApp.class, null, "context", app);
            set(InternetMonitor.class, null, "monitor", null);
            Field queue = ThisApp.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            // The old queue is stopped before its reference is dropped; Volley's stop ends its
            // cache and network dispatcher threads.
            if (queue.get(null) != null) ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
            set(Authentication.class, Authentication.instance, "credential", null);
            set(Authentication.class, Authentication.instance, "listener", null);
            set(Glide.class, null, "glide", null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field surfaces as an unchecked error, which fails the test.
            throw new RuntimeException(e);
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // setAccessible lets private fields be written; a null target addresses a static field.
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before each idle, so a condition that already holds costs
            // only the final idle.
            while (!condition.call()) {
                // A failed assertion throws AssertionError, which is an Error rather than an
                // Exception, so it passes through the catch below unwrapped.
                assertTrue("condition not reached in time", System.currentTimeMillis() < end);
                // idle runs every task already posted to the main looper without moving its clock
                // on; the sleep gives Volley's and Glide's worker threads time to post their
                // results.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Runtime exceptions are rethrown as they are; checked ones, such as an interrupted
            // sleep or an exception thrown by the condition, are wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        // One more idle lets work posted by the callback that satisfied the condition run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads cities and defaults the way the splash screen does. */
    protected static void initialize() {
        // A one-element array lets the anonymous listener change a value that the effectively
        // final lambda below can read.
        final boolean[] done = {false};
        Initializer initializer = new Initializer();
        initializer.setListener(new Initializer.InitializerInteraction() {
            @Override
            public void initializeFinished() {
                done[0] = true;
            }
        });
        // waitFor returns only after initializeFinished has run; if it never runs, the test fails
        // after 10 s.
        initializer.init();
        waitFor(() -> done[0]);
    }

    /** Logs the stand-in server's user in through Authentication. */
    protected static void login() {
        // All three callbacks record the status, so the wait ends on success, failure or error
        // alike. The assertion afterwards tells those outcomes apart.
        final Authentication.Status[] result = {null};
        Authentication.instance.setListener(new Authentication.AuthenticationStatusChanged() {
            public void onSuccessfulProcess(Authentication.Status status) { result[0] = status; }
            public void onFailedProcess(Authentication.Status status) { result[0] = status; }
            public void onErrorProcess(Authentication.Status status) { result[0] = status; }
        });
        // The login request goes to the server started in startServer; waitFor keeps idling the
        // main looper until a callback fires.
        Authentication.instance.login("user@shop.example", "secret123");
        waitFor(() -> result[0] != null);
        // Fails unless the server accepted the credentials. Note that the listener set above stays
        // registered on Authentication.instance.
        assertTrue(Authentication.instance.isLoggedIn());
    }
}
