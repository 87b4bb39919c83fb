package com.tellevia.velrator;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class DisposeFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        // The cast holds only for contexts built by VelratorExtension; others throw
        // ClassCastException.
        VelratorExtensionContext velratorContext = (VelratorExtensionContext)context;

        velratorContext.dispose();
        return null;
    }
}
