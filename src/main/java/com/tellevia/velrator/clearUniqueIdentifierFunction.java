/*
 * Asks the context's MobileSDK to clear its unique identifier; init must have run in this context
 * first, as mobileSDK is read without a null check.
 */
package com.tellevia.velrator;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class clearUniqueIdentifierFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        VelratorExtensionContext velratorContext = (VelratorExtensionContext)context;
        velratorContext.mobileSDK.clearUniqueIdentifier();

        return null;
    }
}
