/*
 * Drives the extension through the function map its context returns, by name as the host runtime
 * calls it, and checks the report requests that the base class captures. Each test starts from an
 * initialized extension whose context holds the activity. The call helper turns strings into
 * FREObjects and drains the main looper afterwards, so results the SDK posts are in place before
 * the assertions. Most tests call init first, and tracking tests send a referrer before tracking
 * so that reports carry its tduid.
 */
package com.tellevia.velrator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.velrator.sdk.MobileSDK;
import com.velrator.sdk.TrackingTestCase;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Set;

/** The extension's functions, called by name as AIR calls them. */
public class VelratorExtensionTest extends TrackingTestCase {

    private final FREExtension extension = new VelratorExtension();

    private VelratorExtensionContext context;

    @Before
    public void loadExtension() {
        extension.initialize();
        context = (VelratorExtensionContext) extension.createContext("");
        context.setActivity(activity);
    }

    /**
     * AsyncTasks run inline, but their onPostExecute results are still posted to the main thread,
     * so the looper is idled after every call or those results would not run before the
     * assertions.
     */
    private FREObject call(String name, String... args) {
        FREObject result = context.getFunctions().get(name).call(context,
                Arrays.stream(args).map(FREObject::new).toArray(FREObject[]::new));
        shadowOf(getMainLooper()).idle();
        return result;
    }

    private void trackLead() {
        // Arguments by position: organization 1234, event 5678, secret, test mode false, timeout
        // 10, life-time value 60.
        call("trackDownloadAsLead", "1234", "5678", "secret", "false", "10", "60");
    }

    @Test
    public void everyContextTypeGivesTheContextWithEveryFunction() {
        // Any context type, here "other", gives the same context class, and the map holds exactly
        // these six names.
        assertTrue(extension.createContext("other") instanceof VelratorExtensionContext);
        assertEquals(Set.of("init", "registerCustomUrlParameters", "trackDownloadAsLead", "trackDownloadAsSale",
                "clearUniqueIdentifier", "dispose"), context.getFunctions().keySet());
        extension.dispose();
    }

    @Test
    public void initCreatesTheSdkForTheActivity() {
        call("init");
        assertNotNull(context.mobileSDK);
        assertFalse(context.mobileSDK.isAlreadyTracked());
    }

    @Test
    public void registerCustomUrlParametersKeepsOnlyAnIatTduid() {
        call("init");
        call("registerCustomUrlParameters", "https://shop.example.com/start");
        assertFalse(context.mobileSDK.hasInAppTrackInformation());
        call("registerCustomUrlParameters", "https://shop.example.com/start?iattduid=IAT42");
        assertEquals("IAT42", context.mobileSDK.getIatTduid());
    }

    @Test
    public void trackDownloadAsLeadReportsOnce() {
        call("init");
        referrer("tdparams:111,222,TD333");
        trackLead();

        // The referrer came first, so tracking reports at once: the lead, then a second request
        // carrying the SDK version.
        assertEquals(2, reports.size());
        Uri lead = reports.get(0);
        assertEquals("https://tbl.velrator.com/report", lead.buildUpon().clearQuery().build().toString());
        assertEquals("1234", lead.getQueryParameter("organization"));
        assertEquals("5678", lead.getQueryParameter("event"));
        assertEquals("10" + ANDROID_ID, lead.getQueryParameter("leadNumber"));
        // Worked case: the checksum is "v04" followed by the MD5 hex of "secret" +
        // "1085e206aae4008669" + "1", that is the secret, the lead number and a trailing 1.
        assertEquals("v04" + DigestUtils.md5Hex("secret10" + ANDROID_ID + "1"), lead.getQueryParameter("checksum"));
        assertEquals("TD333", lead.getQueryParameter("tduid"));
        assertEquals(MobileSDK.MOBILE_SDK_VERSION + "," + ANDROID_ID, reports.get(1).getQueryParameter("leadNumber"));
        assertTrue(context.mobileSDK.isAlreadyTracked());
        assertFalse(context.mobileSDK.getAppSettings().getLtvExpiry().isEmpty());

        // Once the app is tracked, a second lead adds no request.
        trackLead();
        assertEquals(2, reports.size());
    }

    @Test
    public void trackDownloadAsSaleReportsTheOrder() {
        call("init");
        referrer("tdparams:111,222,TD333");
        call("trackDownloadAsSale", "1234", "5678", "secret", "EUR", "9.99", "false", "10", "60");

        Uri sale = reports.get(0);
        assertEquals("https://tbs.velrator.com/report", sale.buildUpon().clearQuery().build().toString());
        assertEquals("10" + ANDROID_ID, sale.getQueryParameter("orderNumber"));
        assertEquals("9.99", sale.getQueryParameter("orderValue"));
        assertEquals("EUR", sale.getQueryParameter("currency"));
        // The sale checksum ends with the order value, "9.99", where the lead checksum has "1".
        assertEquals("v04" + DigestUtils.md5Hex("secret10" + ANDROID_ID + "9.99"), sale.getQueryParameter("checksum"));
        assertEquals("TD333", sale.getQueryParameter("tduid"));
    }

    @Test
    public void clearUniqueIdentifierLetsATrackedAppReportAgain() {
        call("init");
        referrer("tdparams:111,222,TD333");
        trackLead();
        call("clearUniqueIdentifier");
        assertFalse(context.mobileSDK.isAlreadyTracked());

        // Clearing the list makes index 0 the request of the second lead.
        reports.clear();
        trackLead();
        assertEquals("tbl.velrator.com", reports.get(0).getHost());
    }

    @Test
    public void disposeLeavesTheSdkSet() {
        call("init");
        assertNull(call("dispose"));
        assertNotNull(context.mobileSDK);
    }
}
