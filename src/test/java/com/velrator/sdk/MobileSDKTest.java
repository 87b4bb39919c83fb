/*
 * Calls the SDK's public methods directly on a fresh instance per test and checks the requests
 * that reach the capture server. A referrer's tdparams text gives program, affiliate and tduid in
 * that comma order, and a lead made before any referrer waits until one arrives. The tests also
 * cover null arguments, the LTV expiry kept in shared preferences, last-click attribution from a
 * registered URL, the trackback listener, and placeholders in external trackback URLs.
 */
package com.velrator.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.velrator.sdk.net.IAsyncResult;
import com.velrator.sdk.utils.AppSettings;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's public calls, as a Java app makes them. */
public class MobileSDKTest extends TrackingTestCase {

    private MobileSDK sdk;

    @Before
    public void createSdk() {
        // getInstance builds a new SDK here because JUnit runs the superclass @Before first, which
        // has already cleared the static instance and set the Android ID.
        sdk = MobileSDK.getInstance(activity);
    }

    private void trackLead() {
        sdk.trackDownloadAsLead("1234", "5678", "secret", false, 10, 60);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void referrerKeepsItsParametersAndSendsTheQueuedLead() {
        trackLead();
        // There is no referrer yet, so the lead is held and nothing is sent.
        assertTrue(reports.isEmpty());

        referrer("tdparams:111,222,TD333");
        assertEquals("111", sdk.getProgram());
        assertEquals("222", sdk.getAffiliate());
        assertEquals("TD333", reports.get(0).getQueryParameter("tduid"));
    }

    @Test
    public void referrerWithoutAllTrackingParametersKeepsNothing() {
        referrer("utm_source=store");
        // Neither text sets anything: the first lacks the tdparams prefix, and the second has only
        // two of the three values.
        referrer("tdparams:111,222");
        assertEquals("", sdk.getProgram());
        assertEquals("", sdk.getAffiliate());
    }

    @Test
    public void leadWithANullParameterIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> sdk.trackDownloadAsLead(null, "5678", "secret", false, 10, 60));
        assertThrows(IllegalArgumentException.class, () -> sdk.trackDownloadAsLead("1234", "5678", null, false, 10, 60));
        assertTrue(reports.isEmpty());
    }

    @Test
    public void saleWithAttributionToDownloadNamesProgramAndAffiliate() {
        referrer("tdparams:111,222,TD333");
        sdk.trackSaleWithAttributionToDownload("1234", "5678", "order-1", "secret", "EUR", "9.99", false, 10);

        Uri sale = reports.get(0);
        assertEquals("https://tbs.velrator.com/report", sale.buildUpon().clearQuery().build().toString());
        assertEquals("order-1", sale.getQueryParameter("orderNumber"));
        assertEquals("111", sale.getQueryParameter("program"));
        assertEquals("222", sale.getQueryParameter("affiliate"));
        // Worked case: "secret" + "order-1" + "9.99" gives the MD5 of "secretorder-19.99",
        // prefixed with "v04".
        assertEquals("v04" + DigestUtils.md5Hex("secretorder-19.99"), sale.getQueryParameter("checksum"));
    }

    @Test
    public void saleWithAttributionToDownloadIsIgnoredOnceTheLtvExpiryHasPassed() {
        // Stores an expiry one second in the past as decimal epoch milliseconds; commit writes it
        // synchronously before the sale is tried.
        activity.getSharedPreferences(AppSettings.TRACKING_FILE, Context.MODE_PRIVATE).edit()
                .putString(AppSettings.LTV_EXPIRY, "" + (System.currentTimeMillis() - 1000)).commit();
        sdk.trackSaleWithAttributionToDownload("1234", "5678", "order-1", "secret", "EUR", "9.99", false, 10);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void saleWithAttributionToLastClickCarriesTheKeptIatTduid() {
        sdk.registerCustomUrlParameters("https://shop.example.com/start?iattduid=IAT42");
        // Here the timeout 10 comes before currency and value, unlike the download-attributed
        // sale; no looper idle is needed, because the request runs inline and the server records
        // the URI before it answers.
        sdk.trackSaleWithAttributionToLastClick("1234", "5678", "order-1", "secret", 10, "EUR", "9.99");

        Uri sale = reports.get(0);
        assertEquals("https://tbs.velrator.com/report", sale.buildUpon().clearQuery().build().toString());
        assertEquals("IAT42", sale.getQueryParameter("tduid"));
        assertEquals("v04" + DigestUtils.md5Hex("secretorder-19.99"), sale.getQueryParameter("checksum"));
    }

    @Test
    public void listenerIsToldOfFailureWhenTheServerAnswersAnError() {
        List<String> told = new CopyOnWriteArrayList<>();
        sdk.setPdtOnTrackbackListener(new IAsyncResult() {
            @Override
            public void onTrackBackSuccess() {
                told.add("success");
            }

            @Override
            public void onTrackBackFailure() {
                told.add("failure");
            }
        });
        referrer("tdparams:111,222,TD333");
        // The handler reads status on the accept thread for each answer, so a 500 from here on
        // makes the request count as failed.
        status = 500;
        trackLead();

        // Exactly one failure and no success is reported, and the failed lead leaves the app
        // untracked.
        assertEquals(List.of("failure"), told);
        assertFalse(sdk.isAlreadyTracked());
    }

    @Test
    public void externalTrackbackUrlsAreFilledInAndRequested() {
        referrer("tdparams:111,222,TD333");
        sdk.setExternalTrackbackUrls(new String[] {"http://partner.example.com/cb?p=[td_program_id]&a=[td_affiliate_id]&g=[td_guid]"});
        trackLead();

        // Index 1 is the external URL, with each bracketed placeholder replaced: program 111,
        // affiliate 222, guid TD333.
        Uri external = reports.get(1);
        assertEquals("partner.example.com", external.getHost());
        assertEquals("111", external.getQueryParameter("p"));
        assertEquals("222", external.getQueryParameter("a"));
        assertEquals("TD333", external.getQueryParameter("g"));
    }
}
