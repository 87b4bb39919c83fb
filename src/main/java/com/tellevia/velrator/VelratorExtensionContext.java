/*
 * Holds the MobileSDK shared by the functions of one context and maps the names ActionScript calls
 * to FREFunction objects.
 */
package com.tellevia.velrator;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.velrator.sdk.MobileSDK;

import java.util.HashMap;
import java.util.Map;

public class VelratorExtensionContext extends FREContext {

	/**
	 * Stays null until init runs, so functions that use it earlier throw NullPointerException.
	 */
	public MobileSDK mobileSDK = null;

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Each call builds a new map of new function objects; the keys are the names ActionScript
        // calls, so renaming one breaks its caller.
        Map<String, FREFunction> functionMap=new HashMap<String, FREFunction>();

        // Add all dispatchable methods here
        functionMap.put("init", new InitFunction());
        functionMap.put("registerCustomUrlParameters", new registerCustomUrlParametersFunction());
        functionMap.put("trackDownloadAsSale", new trackDownloadAsSaleFunction());
        functionMap.put("trackDownloadAsLead", new trackDownloadAsLeadFunction());
        functionMap.put("clearUniqueIdentifier",new clearUniqueIdentifierFunction());
        functionMap.put("dispose", new DisposeFunction());

        return functionMap;
    }

    @Override
    public void dispose() {
    }
}
