package com.velrator.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * This class provides access to the app settings (retrieved from its string table) in a succinct way.
 * If we have access to the program, affiliate and tduid from a referral URL then this is also made
 * available.
 *
 */
public class AppSettings {

    public final static int DEFAULT_LIFE_TIME_VALUE_DAYS = 60;

    public static final String TRACKING_FILE = "td-app-download-tracking.dat";

    public static final String LTV_EXPIRY = "ltvExpiry";

    private Context context;

    private String appName;

    public static final String DEEP_LINK = "deepLink";

    public static final String IAT_TDUID = "iatTduid";

    private MobileSDKUtils mobileSDKUtils = null;

    public AppSettings(Context context) throws PackageManager.NameNotFoundException {
        this.context = context;
        this.appName = getUniqueAppName();
        mobileSDKUtils = new MobileSDKUtils();
    }

    public boolean isAlreadyTracked(String uniqueAppName) {
        SharedPreferences settings = context.getSharedPreferences(TRACKING_FILE, Context.MODE_PRIVATE);
        String storedValue = settings.getString(appName, "");
        if (storedValue != null && storedValue.length() > 0) {
            // A stored tracking status for this app name means the event has already been tracked.
            return true;
        }
        return false;
    }

    public final String getUniqueAppName() throws PackageManager.NameNotFoundException {
        Resources appR = context.getResources();
        CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string"
                , context.getPackageName()));
        appName = txt.toString();

        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        return appName;
    }

    public String getAppVersion() throws PackageManager.NameNotFoundException {
        String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        // Return only numeric characters.
        return mobileSDKUtils.stripAllButIntegers(appVersion);
    }

    public boolean clearParameters(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                TRACKING_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ReferralListener.PROGRAM, null);
        editor.putString(ReferralListener.AFFILIATE, null);
        editor.putString(ReferralListener.TDUID, null);
        editor.putString(LTV_EXPIRY, null);
        editor.putString(IAT_TDUID, null);
        editor.remove(appName);
        editor.commit();

        // Reset tracking
        resetTracking();
        return true;
    }

    public void setAsTracked(String udid, int ltvDays) {
        SharedPreferences settings = context.getSharedPreferences(TRACKING_FILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        // Store the device identifier under the app name
        editor.putString(appName, udid);

        // Set the LTV expiry date if not already set
        if ("".equals(getLtvExpiry())) {
            long expiryTime = calculateLtvExpiry(ltvDays);
            editor.putString(LTV_EXPIRY, "" + expiryTime);
        }
        editor.commit();
    }

    public String getLtvExpiry() {
        SharedPreferences settings = context.getSharedPreferences(TRACKING_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString(LTV_EXPIRY, "");
        }
        return null;
    }

    public long calculateLtvExpiry(long ltvExpiryDays) {
        // Calculate the LTV expiry in days default to 60
        if (ltvExpiryDays <= 0) {
            ltvExpiryDays = DEFAULT_LIFE_TIME_VALUE_DAYS;
        }
        // Add to the current time the expiry in days to make milliseconds
        long expiryTime = System.currentTimeMillis() + (ltvExpiryDays * 24 * 60 * 60 * 1000);
        return expiryTime;
    }

    public void resetTracking() {
        SharedPreferences settings = context.getSharedPreferences(TRACKING_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(appName, null);
        editor.remove(appName);
        editor.commit();
    }

    /**
     * Return the stored device identifier.
     *
     * @return String device identifier or null if not found.
     */
    public String getStoredDeviceIdentifier() {
        SharedPreferences settings = context.getSharedPreferences(TRACKING_FILE, Context.MODE_PRIVATE);

        String deviceId = settings.getString(appName, null);

        return deviceId;
    }

    public void storeIatTduid(String tduid) {
        SharedPreferences settings = context.getSharedPreferences(TRACKING_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (tduid != null) {
            editor.putString(IAT_TDUID, tduid);
        }
        editor.commit();
    }

    public String getIatTduid() {
        SharedPreferences settings = context.getSharedPreferences(TRACKING_FILE, Context.MODE_PRIVATE);
        return settings.getString(IAT_TDUID, null);
    }

}
