package com.velrator.sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device with a fresh MobileSDK, whose reports reach a capture on 127.0.0.1 through the proxy
 * settings; AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackingTestCase {

    protected static final String ANDROID_ID = "a1b2c3d4e5f60708";

    protected final List<Uri> reports = new CopyOnWriteArrayList<>();

    protected volatile int status = 200;

    protected Activity activity;

    private HttpServer capture;

    @Before
    public void startDeviceAndCapture() throws Exception {
        capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", exchange -> {
            reports.add(Uri.parse(exchange.getRequestURI().toString()));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        capture.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + capture.getAddress().getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Field instance = MobileSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void stopCapture() {
        capture.stop(0);
    }

    protected void referrer(String text) {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", text));
        shadowOf(getMainLooper()).idle();
    }
}
