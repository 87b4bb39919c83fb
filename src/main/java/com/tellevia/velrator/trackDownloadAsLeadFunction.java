/*
 * Reads six positional arguments into a new DownloadTracker with trackAsSale false and executes
 * it; if reading fails, the failure is logged and the tracker never runs.
 */
package com.tellevia.velrator;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class trackDownloadAsLeadFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        VelratorExtensionContext velratorContext = (VelratorExtensionContext)context;
        DownloadTracker tracker = new DownloadTracker();
        tracker.context = velratorContext;
        try {
            tracker.orgId = args[0].getAsString();
            tracker.event = args[1].getAsString();
            tracker.secretCode = args[2].getAsString();
            // With the FREObject shown, getAsBool gives true only for the text "true" in any
            // letter case, and getAsInt throws on non-numeric text, which the catch below logs.
            tracker.testMode = args[3].getAsBool();
            tracker.timeout = args[4].getAsInt();
            tracker.lifeTimeValue = args[5].getAsInt();
            tracker.trackAsSale = false;
            tracker.execute();
        } catch (Exception e) {
            Log.e("VELRATOR", "VELRATOR trackDownloadAsLead failed: " + e);
        }

        return null;
    }
}
