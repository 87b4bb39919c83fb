/*
 * Reports a download to the context's MobileSDK off the main thread: the caller sets the public
 * fields and calls execute, then doInBackground picks a sale or lead report from trackAsSale.
 */
package com.tellevia.velrator;

import android.os.AsyncTask;
import android.util.Log;

public class DownloadTracker extends AsyncTask<Void, Void, Void> {
	public VelratorExtensionContext context;
	public String orgId = "";
	public String event = "";
	public String secretCode = "";
	public String currency = "";
	public String orderValue = "";
	public boolean testMode = true;
	public int timeout = 10;
	public int lifeTimeValue = 10;
	public boolean trackAsSale = false;

	@Override
	protected Void doInBackground(Void... params) {
		
		Log.e("MobileSDK", "test debug printout");

		// Only sale reports pass currency and orderValue; lead reports leave them out.
		if(this.trackAsSale){
			Log.e("MobileSDK", "ADT..");
			this.context.mobileSDK.trackDownloadAsSale(this.orgId, this.event, this.secretCode, this.currency, this.orderValue, this.testMode, this.timeout, this.lifeTimeValue);
		}
		else{
			this.context.mobileSDK.trackDownloadAsLead(this.orgId, this.event, this.secretCode, this.testMode, this.timeout, this.lifeTimeValue);
		}

		return null;
	}
}
