package com.drarevan.golgift;

/**
 * The application the tests run: ThisApp itself, after the static state that an earlier test of
 * the same JVM left behind has been dropped (Robolectric makes a new Application per test).
 */
public class TestApp extends ThisApp {
    @Override
    public void onCreate() {
        // Runs before super.onCreate, so ThisApp starts without the previous test's statics.
        AppTestSupport.resetStatics(this);
        super.onCreate();
    }
}
