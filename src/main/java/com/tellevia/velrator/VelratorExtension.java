/*
 * Entry point the AIR runtime uses for this extension; createContext returns a new context
 * whatever contextType is, and the other hooks only log.
 */
package com.tellevia.velrator;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class VelratorExtension implements FREExtension {

	@Override
	public FREContext createContext(String contextType) {
		Log.d("VELRATOR", "VELRATOR createcontext");
		return new VelratorExtensionContext();
	}

	@Override
	public void dispose() {
		Log.d("VELRATOR", "VELRATOR dispose");
	}

	@Override
	public void initialize() {
		Log.d("VELRATOR", "VELRATOR initialize");
	}
}
