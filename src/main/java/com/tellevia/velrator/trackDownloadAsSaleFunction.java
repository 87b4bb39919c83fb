/*
 * Does what the lead function does, but for a sale: eight positional arguments, adding currency
 * and order value, fill a new DownloadTracker with trackAsSale true, which is then executed; if
 * reading fails, it is logged and nothing runs.
 */
package com.tellevia.velrator;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class trackDownloadAsSaleFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        VelratorExtensionContext velratorContext = (VelratorExtensionContext)context;
        DownloadTracker tracker = new DownloadTracker();
        tracker.context = velratorContext;
        try {
            tracker.orgId = args[0].getAsString();
            tracker.event = args[1].getAsString();
            tracker.secretCode = args[2].getAsString();
            tracker.currency = args[3].getAsString();
            // The order value stays text, so "9.99" reaches the tracker exactly as given.
            tracker.orderValue = args[4].getAsString();
            tracker.testMode = args[5].getAsBool();
            tracker.timeout = args[6].getAsInt();
            tracker.lifeTimeValue = args[7].getAsInt();
            tracker.trackAsSale = true;
            tracker.execute();
        } catch (Exception e) {
            Log.e("VELRATOR", "VELRATOR trackDownloadAsSale failed: " + e);
        }

        return null;
    }
}
