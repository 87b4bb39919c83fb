// Stand-in for the AIR runtime's FREContext (AIR is a host program that no registry serves):
// only the members that the extension and the example call. Not packaged into the extension's jar.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    private Activity activity = null;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The activity that the host handed this context. */
    public Activity getActivity() {
        return activity;
    }

    /** Called by the host (here the example) before any function runs. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
