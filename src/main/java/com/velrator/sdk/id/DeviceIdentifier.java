package com.velrator.sdk.id;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.velrator.sdk.utils.AppSettings;

import java.util.Random;
import java.util.UUID;

/**
 * This class handles all the details of generating an unique identifier for the device
 * as this can be achieved in different ways provisioning for changes to the specifications
 * for the getDeviceIdentifier method.
 *
 */
public class DeviceIdentifier {

    private static String deviceId = null;

    private Context context = null;

    public DeviceIdentifier(Context context) {
        this.context = context;
        deviceId = null;
    }

    public static void clearDeviceIdentifier() {
        deviceId = null;
    }

    public String getDeviceIdentifier(boolean testMode) {
        // Note to app development teams that device Id is expected to be stable, i.e. selected once and always generated in the same way.

        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.v("**", "getDeviceIdentifier=" + udid);

        String storedIdentifier = null;
        try {
            AppSettings appSettings = new AppSettings(context);
            storedIdentifier = appSettings.getStoredDeviceIdentifier();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MobileSDK", "Could not access the app resources");
        }


        // If the stored udid matches this one then we have already tracked; in test mode a random id is created instead
        boolean createRandomId = false;

        if (storedIdentifier != null && udid != null && storedIdentifier.equals(udid)) {
            if (!testMode) {
                deviceId = storedIdentifier;
                return deviceId;
            } else {
                createRandomId = true;
            }
        }

        if (createRandomId || (testMode && deviceId == null)) {
            Random rnd = new Random(System.currentTimeMillis());
            String rndStr = "" + rnd.nextDouble() * 1000;
            String androidId = rndStr + udid;

            UUID deviceUuid = new UUID(androidId.hashCode(), rnd.hashCode());
            deviceId = deviceUuid.toString();
        }

        if (!testMode) {
            deviceId = udid;
        }

        return deviceId;
    }
}
