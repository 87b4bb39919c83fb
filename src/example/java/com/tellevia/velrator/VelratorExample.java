// The start: does AIR's part (and the device's) for the extension, under Robolectric, which stands
// in for Android. It loads VelratorExtension as AIR does and runs a calls file, one call a line:
//   <function> <arguments separated by spaces>   dispatched through getFunctions()
//   referrer <text>                             the install-referrer broadcast
//   wait <seconds>                              lets time pass
// Run: mvn test -Dtest=VelratorExample -Dcalls=src/example/calls.txt [-DandroidId=...]
package com.tellevia.velrator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.velrator.sdk.MobileSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class VelratorExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                System.getProperty("androidId", "a1b2c3d4e5f60708"));

        FREExtension extension = new VelratorExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        context.setActivity(activity);
        Map<String, FREFunction> functions = context.getFunctions();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split(" +");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            long minimum = 0;
            if (words[0].equals("referrer")) {
                activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", words[1]));
            } else if (words[0].equals("wait")) {
                minimum = Long.parseLong(words[1]) * 1000;
            } else {
                FREObject[] args = Arrays.stream(words).skip(1).map(FREObject::new).toArray(FREObject[]::new);
                functions.get(words[0]).call(context, args);
            }
            settle(minimum);
        }
        MobileSDK sdk = ((VelratorExtensionContext) context).mobileSDK;
        System.out.println("SDK state: iAT tduid " + sdk.getIatTduid() + ", program " + sdk.getProgram()
                + ", affiliate " + sdk.getAffiliate() + ", tracked " + sdk.isAlreadyTracked());
        extension.dispose();
    }

    /** Runs the main looper for at least minimum ms, until it and the AsyncTask pool are idle, at most 30 s. */
    private static void settle(long minimum) throws InterruptedException {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long start = System.currentTimeMillis();
        long elapsed;
        do {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
            elapsed = System.currentTimeMillis() - start;
        } while (elapsed < 30000 && (elapsed < minimum || !shadowOf(getMainLooper()).isIdle()
                || background.getCompletedTaskCount() < background.getTaskCount()));
    }
}
