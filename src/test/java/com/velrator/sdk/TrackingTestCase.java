/*
 * Gives each test a fresh activity and SDK singleton, and runs AsyncTasks inline on the calling
 * thread. HttpURLConnection requests go through JVM proxy settings to a loopback server, which
 * records each URI and answers with the current status. Subclass @Before methods run after this
 * one, so they see the reset instance and the Android ID.
 */
package com.velrator.sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import trackingserver.TrackingServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device with a fresh MobileSDK, whose reports reach the tracking-server stand-in on 127.0.0.1
 * through the proxy settings; AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackingTestCase {

    protected static final String ANDROID_ID = "a1b2c3d4e5f60708";

    /**
     * Written by the server's accept thread and read by the test thread, hence a concurrent list.
     */
    protected final List<Uri> reports = new CopyOnWriteArrayList<>();

    /**
     * Set by a test and read on the accept thread for each answer.
     */
    protected volatile int status = 200;

    protected Activity activity;

    private ServerSocket capture;

    @Before
    public void startDeviceAndCapture() throws Exception {
        // Port 0 takes any free port; the URI becomes an Android Uri so tests can read its query
        // parameters.
        capture = TrackingServer.start(0, uri -> {
            reports.add(Uri.parse(uri.toString()));
            return status;
        });
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + capture.getLocalPort());
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Clears MobileSDK's static instance so that getInstance builds a new one instead of
        // reusing the previous test's.
        Field instance = MobileSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void stopCapture() throws Exception {
        capture.close();
    }

    protected void referrer(String text) {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", text));
        // Idling runs the broadcast's receivers before returning.
        shadowOf(getMainLooper()).idle();
    }
}
