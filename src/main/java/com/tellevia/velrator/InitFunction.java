/*
 * Stores the MobileSDK instance for the calling activity in the shared context, where later
 * functions read it, so init must run before them.
 */
package com.tellevia.velrator;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.velrator.sdk.MobileSDK;

public class InitFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        VelratorExtensionContext velratorContext = (VelratorExtensionContext)context;
        Activity activity = velratorContext.getActivity();
        velratorContext.mobileSDK = MobileSDK.getInstance(activity);

        return null;
    }
}
