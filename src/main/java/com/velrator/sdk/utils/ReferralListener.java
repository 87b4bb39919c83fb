package com.velrator.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrator.sdk.MobileSDK;

/**
 * App referral listener that can be installed by the client application so that
 * Mobile SDK can react to referrals.  If successful will set user data to the shared preferences.
 *
 */
public class ReferralListener extends BroadcastReceiver {

    public static final String PROGRAM = "program";
    public static final String AFFILIATE = "affiliate";
    public static final String TDUID = "tduid";

    private static final String REFERRER_PREFIX = "tdparams:";

    private Context context = null;

    public ReferralListener() {
        super();
    }

    public ReferralListener(Context context) {
        super();
        this.context = context;
    }

    public String getProgram() {
        SharedPreferences settings = context.getSharedPreferences(AppSettings.TRACKING_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString(PROGRAM, "");
        }
        return null;
    }

    public String getAffiliate() {
        SharedPreferences settings = context.getSharedPreferences(AppSettings.TRACKING_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString(AFFILIATE, "");
        }
        return null;
    }

    public String getTDUID() {
        SharedPreferences settings = context.getSharedPreferences(AppSettings.TRACKING_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString(TDUID, "");
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MobileSDK", "ReferralListener: triggered by broadcast");

        this.context = context;

        // Referrer string delivered with the install broadcast
        String tdparams = intent.getStringExtra("referrer");

        String program = getProgram();
        String affiliate = getAffiliate();

        boolean hasExistingReferral = false;
        if (program != null && program.length() > 0
                && affiliate != null && affiliate.length() > 0) {
            hasExistingReferral = true;
        }

        if (hasExistingReferral) {
            Log.i("MobileSDK", "ReferralListener: the referral already exists");
        }

        // If no params then bail assuming it is a referral not meant for this SDK
        if (!hasExistingReferral && tdparams != null && tdparams.indexOf(REFERRER_PREFIX) >= 0) {
            int paramStart = tdparams.indexOf(REFERRER_PREFIX) + REFERRER_PREFIX.length();
            tdparams = tdparams.substring(paramStart);
            Log.i("MobileSDK", "ReferralListener: tdparams: " + tdparams);

            // Save the params to a file to be used once the Mobile SDK is started
            saveParams(tdparams, context);
        }

        // Send any queued lead
        MobileSDK mobileSDK = MobileSDK.getInstance(context);
        mobileSDK.sendQueuedLead();

    }

    /**
     * Saves a comma separated set of parameters to the passed in context
     * using SharedPreferences.
     *
     * @param programAffiliate - A param string "program,affiliate,tduid"
     */
    private void saveParams(String programAffiliate, Context c) {

        // Split the params by ,
        String[] params = programAffiliate.split(",");

        // Ignore malformed referrers without all three values
        if (params.length < 3) {
            return;
        }

        SharedPreferences settings = c.getSharedPreferences(AppSettings.TRACKING_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PROGRAM, params[0]);
        editor.putString(AFFILIATE, params[1]);
        editor.putString(TDUID, params[2]);

        editor.commit();

    }

}
