/*
 * Passes the first argument's text to the context's SDK to register its URL parameters; any
 * exception, such as a missing argument or a null SDK field, is only logged, and the call returns
 * null.
 */
package com.tellevia.velrator;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class registerCustomUrlParametersFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        VelratorExtensionContext velratorContext = (VelratorExtensionContext)context;
        try {
            String url = args[0].getAsString();
            velratorContext.mobileSDK.registerCustomUrlParameters(url);
        } catch (Exception e) {
            Log.e("VELRATOR", "VELRATOR registerCustomUrlParameters failed: " + e);
        }

        return null;
    }
}
