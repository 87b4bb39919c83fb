/*
 * Reports app installs and in-app sales to a remote tracking service as HTTP GET requests whose
 * query strings carry a checksum. A lazily created singleton holds helpers for settings, device
 * id, connectivity and referral data. It also keeps mutable state (test mode, currency, order
 * value, LTV days, a queued lead) that the public tracking calls write and the URL builders read
 * later. Lead and sale-to-download requests report back to this instance's callbacks, which mark
 * the app as tracked and forward to the PDT listener; last-click sales report only to the iAT
 * listener. A lead that arrives before any referral id is queued, then sent by sendQueuedLead or
 * by a ten-second background timer.
 */
package com.velrator.sdk;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velrator.sdk.id.DeviceIdentifier;
import com.velrator.sdk.net.AsyncHttpRequest;
import com.velrator.sdk.net.ConnectivityUtils;
import com.velrator.sdk.net.IAsyncResult;
import com.velrator.sdk.utils.AppSettings;
import com.velrator.sdk.utils.MobileSDKUtils;
import com.velrator.sdk.utils.ReferralListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

/**
 * Implements IAsyncResult so that performHttpGetRequest can register this instance as the callback
 * of every request it starts.
 */
public final class MobileSDK implements IAsyncResult {

	/**
	 * Set once by the first getInstance call; clearParameters passes it to the settings store.
	 */
	private Context context = null;
	
	public static final String UNSUPPORTED_ALGORITHM = "UnsupportedAlgorithmException";

	public static final String UNSUPPORTED_ENCODING = "UnsupportedEncodingException";
	
	public static final String RESOURCES_ERROR = "Could not access the app resources";

	/**
	 * Starts with '?' rather than '&', so it must be the first parameter appended directly after a
	 * base URL; the other HTTP_GET_PARAM constants follow it.
	 */
	public static final String HTTP_GET_PARAM_ORGANIZATION = "?organization=";
	
	public static final String HTTP_GET_PARAM_EVENT = "&event=";
	
	public static final String HTTP_GET_PARAM_AFFILIATE = "&affiliate=";
	
	public static final String HTTP_GET_PARAM_PROGRAM = "&program=";
	
	public static final String HTTP_GET_PARAM_TDUID = "&tduid=";
	
	public static final String HTTP_GET_PARAM_DEVICEID = "&deviceid=";
	
	public static final String HTTP_GET_PARAM_CHECKSUM = "&checksum=";
	
	public static final String TAG = "MobileSDK";
	
	public static final String MOBILE_SDK_VERSION = "1.2.4";
	
	private static final String BASE_URL = "https://tbl.velrator.com/report";
	
	private static final String BASE_URL_SALE = "https://tbs.velrator.com/report";
	
	/**
	 * Templates requested after a successful lead trackback; each one's [td_program_id],
	 * [td_affiliate_id] and [td_guid] placeholders are replaced with URL-encoded referral values.
	 */
	private String[] externalTrackbackUrls = null;
	
	private static MobileSDK instance = null;
	
	private DeviceIdentifier deviceIdentifier = null;

	private AppSettings settings = null;
	
	/**
	 * Receives success and failure from every request started by performHttpGetRequest, including
	 * each external trackback URL, so it can be notified more than once per lead.
	 */
	private IAsyncResult pdtListener = null;
	
	private IAsyncResult iatListener = null;
	
	/**
	 * Passed to every DeviceIdentifier lookup, so changing it changes the device id used in URLs,
	 * checksums and the tracked state.
	 */
	private boolean testMode = false;
	
	private ConnectivityUtils connUtils = null;
	
	/**
	 * Set by the sale methods and never cleared here, so once both are set, later lead calls also
	 * build sale URLs on the sale endpoint.
	 */
	private String orderValue = null;
	private String currency = null;
	
	/**
	 * Default lifetime in days handed to settings.setAsTracked on success; each lead or
	 * sale-to-download call overwrites it.
	 */
	private int ltvDays = 60;
	
	private ReferralListener referralListener = null;
	
	/**
	 * Non-null while a lead waits for a referral id; its presence also lets the next
	 * trackDownloadAsLead call proceed without a tduid.
	 */
	private QueuedLead queuedLead = null;
	
	/**
	 * Private constructor
	 */
	private MobileSDK() {}
	
	/**
     * Constructor
     * 
     * @param context
     */
	private MobileSDK(Context context) {
		this.context = context;	
	}
	
	/**
	 * MobileSDK's singleton
	 */
	public static MobileSDK getInstance(Context context) {
		if (instance == null) {
			// Only the first call builds the instance; the context argument of later calls is
			// ignored.
			instance = new MobileSDK(context);
			// If a NameNotFoundException is thrown, the helpers not yet assigned stay null and the
			// partly built instance is still returned and cached.
			try {
				instance.settings = new AppSettings(context);
				instance.deviceIdentifier = new DeviceIdentifier(context);
				instance.connUtils = new ConnectivityUtils(context);
				instance.referralListener = new ReferralListener(context);
			} catch (NameNotFoundException e) {
				Log.e(TAG, RESOURCES_ERROR);
			}
		}

		return instance;
	}
	
	/***
	 * Sets a callback method that will be notified when the Post-Download-Tracking has been executed.
	 * The callback method will also signal whether it was successful or not.
	 * 
	 * @param pdtListener
	 */
	public void setPdtOnTrackbackListener(IAsyncResult pdtListener) {
		this.pdtListener = pdtListener;
	}
	
	/**
	 * 
	 * @return true if the trackback has already been performed for this app
	 */
	public boolean isAlreadyTracked() {
		// If the app name lookup throws, the null appName is passed on to
		// settings.isAlreadyTracked.
		String appName = null;
		try {
			appName = settings.getUniqueAppName();
		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
		}
		return settings.isAlreadyTracked(appName);
	}
	
	/**
	 * Throws if the given parameter array is null.
	 * 
	 * @param parameters
	 * @throws IllegalArgumentException
	 */
	public void assertParametersNotNull(String... parameters) throws IllegalArgumentException {
		// Any null entry fails the whole call; the message is fixed and does not say which
		// argument was null.
		for (int i = 0; i < parameters.length; i++) {
			if (parameters[i] == null) {
				throw new IllegalArgumentException("Error: organization, event and secret code must be set");
			}
		}
	}
	
	
	/**
	 * Do a post-download-tracking for a lead.
	 * A reasonable timeout should be provided for the HTTP GET request. If trackback has already been performed for this appVersion the tracking will NOT occur.
	 * 
	 * @param organization
	 * @param event
	 * @param secretCode
	 * @param testMode
	 * @param timeout
	 * @param ltvDays
	 * @throws IllegalArgumentException
	 */
	public void trackDownloadAsLead(String organization, String event, String secretCode, boolean testMode, int timeout, int ltvDays) throws IllegalArgumentException {
		// These fields are written before validation, so they keep the new values even when the
		// assertion below throws.
		this.testMode = testMode;
		this.ltvDays = ltvDays;
		
		assertParametersNotNull(organization, event, secretCode);
		
		try {
			String appVersion = settings.getAppVersion();
			String tduid = referralListener.getTDUID();
			String program = referralListener.getProgram();
			String affiliate = referralListener.getAffiliate();
			String deviceId = deviceIdentifier.getDeviceIdentifier(testMode);
			// The tracked flag is stored per unique app name, so a new app version on the same
			// device can be tracked again.
			if (settings.isAlreadyTracked(settings.getUniqueAppName())) {
				Log.i(TAG, "Did not attempt to trackback as it has already occurred before on this device (and app version).");
				
			} else {
				
				// A pending queued lead lets this proceed without a tduid; getAdtTrackbackUrl then
				// identifies the device by deviceid instead.
				if (queuedLead != null || (tduid != null && tduid.length() > 0)) {
					
					if (connUtils.hasConnection()) {
						// orderNumber is null here, so the lead number becomes appVersion followed
						// by deviceId.
						String url = getAdtTrackbackUrl(organization, event, null, secretCode, appVersion, tduid, deviceId);
						Log.i(TAG, "Performed trackback: " + url);
						performHttpGetRequest(url, timeout);
						
						if (externalTrackbackUrls != null) {
							// Placeholder substitution needs all three referral values; if any is
							// null, no external URL is requested.
							if (program != null && affiliate != null && tduid != null) {
								for (int i = 0; i < externalTrackbackUrls.length; i++) {
									String externalUrl = externalTrackbackUrls[i];
									externalUrl = externalUrl.replace("[td_program_id]", URLEncoder.encode(program, "UTF-8"));
									externalUrl = externalUrl.replace("[td_affiliate_id]", URLEncoder.encode(affiliate, "UTF-8"));
									externalUrl = externalUrl.replace("[td_guid]", URLEncoder.encode(tduid, "UTF-8"));
									performHttpGetRequest(externalUrl, timeout);
								}
							}
						}
						
						//Report the installation of the SDK & version
						reportSdkVersion(secretCode);
						
					} else {
						Log.i(TAG, "Did not attempt to trackback as there is no Internet connectivity present.");
						
					}
					
				} else {
					
					Log.i(TAG, "Did not attempt to trackback as the TDUID is missing. Queueing!");
					// Building a QueuedLead starts its timer, so the lead is sent after ten
					// seconds even if no referral id ever arrives.
					queuedLead = new QueuedLead(organization, event, secretCode, testMode, timeout, ltvDays);
					
				}
				
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, UNSUPPORTED_ALGORITHM);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, UNSUPPORTED_ENCODING);
		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
		}
		
	}
	
	/**
	 * Inner class, so its timer thread reads this SDK's queuedLead through sendQueuedLead.
	 */
	private class QueuedLead {
		String organization;
		String event;
		String secretCode;
		boolean testMode;
		int timeout;
		int ltvDays;
		
		/**
		 * Written from the caller's thread and read by the timer thread, so the timer skips
		 * sending once sendQueuedLead has begun.
		 */
		boolean isSending = false; //true once the queued lead is being sent
		
		public QueuedLead(String organization, String event, String secretCode, boolean testMode, int timeout, int ltvDays) {
			this.organization = organization;
			this.event = event;
			this.secretCode = secretCode;
			this.testMode = testMode;
			this.timeout = timeout;
			this.ltvDays = ltvDays;
			startForceSendTimer();
		}
		
		public void setSending(boolean isSending) {
			this.isSending = isSending;
		}
		
		// Sends the lead after 10 seconds unless it is already being sent
		private void startForceSendTimer() {
			new Thread() {
				@Override
				public void run() {
					try {
						// An interrupt only ends the wait early; the lead is still sent unless it
						// is already being sent.
						Thread.sleep(10000);
					} catch (InterruptedException e) {}
					if (!isSending)
						sendQueuedLead();
				}
			}.start();
		}
	}
	
	/**
	 * Because queuedLead is still set during the nested trackDownloadAsLead call, the lead is sent
	 * with or without a tduid and is never queued again. It is cleared after that attempt,
	 * including when there was no connection.
	 */
	public void sendQueuedLead() {
		if (queuedLead != null) {
			Log.i(TAG, "Sending queued lead...");
			QueuedLead lead = queuedLead;
			// Marked first so the pending timer thread does not send the same lead a second time.
			lead.setSending(true);
			trackDownloadAsLead(lead.organization, lead.event, lead.secretCode, lead.testMode, lead.timeout, lead.ltvDays);
			queuedLead = null;
		}
	}
	
	private void reportSdkVersion(String secretCode) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		
		String deviceId = deviceIdentifier.getDeviceIdentifier(testMode);
		
		String programId = "220059";
		String tdEventId = "254596";
		
		String affiliateId = "2106667";
		int orgId = 1691354;
		
		String deviceType = Build.MODEL;
		String mdid = "0";
		String hasTrackModule = "1";
		
		// The SDK version and device id travel together as one lead number, e.g. "1.2.4,abc".
		String leadNumber = MOBILE_SDK_VERSION + "," + deviceId;
		
		String reportinfo = "f1=" + programId + "&f2=" + deviceType + "&f3=" + mdid + "&f4=" + hasTrackModule;
		// The f1..f4 pairs are encoded as a whole so their '&' and '=' stay inside the single
		// reportinfo parameter.
		reportinfo = URLEncoder.encode(reportinfo, "UTF-8");
		
		String checksum = MobileSDKUtils.generateChecksum(secretCode, null, deviceId, null);
		
		String url = BASE_URL + "?organization=" + orgId + "&event=" + tdEventId + "&program=" + programId + "&affiliate=" + affiliateId + "&leadNumber=" + leadNumber + "&reportinfo=" + reportinfo;
		url += "&checksum=" + checksum;
		
		
		// A fixed request timeout that does not use the caller's timeout.
		int timeout = 5;
		AsyncHttpRequest req = new AsyncHttpRequest(timeout);
		req.execute(url);
	}
	
	/**
	 * Builds a lead or sale URL identified by tduid, falling back to deviceid when the tduid is
	 * null or empty.
	 */
	private String getAdtTrackbackUrl(String organization, String event, String orderNumber, String secretCode, String appVersion, String tduid, String deviceId) 
		throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		String url = "";
		
		String ids = null;
		if (tduid != null && tduid.length() > 0) {
			ids = HTTP_GET_PARAM_TDUID + URLEncoder.encode(tduid, "UTF-8");
			
		} else {
			// The device id is appended without URL encoding, unlike the tduid above.
			ids = HTTP_GET_PARAM_DEVICEID + deviceId;
		}

		// Both fields must be set to choose the sale endpoint; with either null the lead endpoint
		// is used and orderValue is left out of the checksum.
		if (currency != null && orderValue != null) {
			
			if (orderNumber != null) {
				
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&orderNumber=" + orderNumber +
					   "&orderValue=" + orderValue + "&currency=" + currency;
				String checksum = MobileSDKUtils.generateChecksum(secretCode, null, orderNumber, orderValue);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + ids;
				
			} else {
				
				// With no order number, appVersion and deviceId are concatenated, e.g. version "3"
				// and device "abc" give orderNumber=3abc; the checksum receives them as separate
				// arguments.
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&orderNumber=" + appVersion + deviceId +
						   "&orderValue=" + orderValue + "&currency=" + currency;
				String checksum = MobileSDKUtils.generateChecksum(secretCode, appVersion, deviceId, orderValue);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + ids;
			}
	        
		} else {
			
			if (orderNumber != null) {
				
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&leadNumber=" + orderNumber;
				String checksum = MobileSDKUtils.generateChecksum(secretCode, null, orderNumber, null);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + ids;
				
			} else {
				
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&leadNumber=" + appVersion + deviceId;
				String checksum = MobileSDKUtils.generateChecksum(secretCode, appVersion, deviceId, null);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + ids;
			}
		}
		
		url = url.trim();
		
		return url;
	}
	
	/**
	 * Builds the trackback URL, identified by program and affiliate or else by the device id.
	 * 
	 * @param organization
	 * @param event
	 * @param orderNumber
	 * @param secretCode
	 * @param appVersion
	 * @param program
	 * @param affiliate
	 * @param deviceId
	 * @return the trackback URL
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	private String getTrackbackUrl(String organization, String event, String orderNumber, String secretCode, String appVersion, String program, String affiliate, String deviceId) 
		throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		String url = "";
		String checksum;
		
		String progAffiliate = null;
		// Both values must be non-empty; if either is missing or empty, only the device id is
		// sent.
		if (program != null && affiliate != null && program.length() > 0 && affiliate.length() > 0) {
			progAffiliate = HTTP_GET_PARAM_PROGRAM + URLEncoder.encode(program, "UTF-8") + HTTP_GET_PARAM_AFFILIATE + URLEncoder.encode(affiliate, "UTF-8");
			
		} else {
			progAffiliate = HTTP_GET_PARAM_DEVICEID + deviceId;
		}
		
		if (currency != null && orderValue != null) {
			
			if (orderNumber != null) {
				
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&orderNumber=" + URLEncoder.encode(orderNumber, "UTF-8") +
					   "&orderValue=" + orderValue + "&currency=" + currency;
				checksum = MobileSDKUtils.generateChecksum(secretCode, null, orderNumber, orderValue);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + progAffiliate;
				
			} else {
				
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&orderNumber=" + appVersion + deviceId +
						   "&orderValue=" + orderValue + "&currency=" + currency;
				checksum = MobileSDKUtils.generateChecksum(secretCode, appVersion, deviceId, orderValue);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + progAffiliate;
			}
	        
		} else {
			
			if (orderNumber != null) {
				
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&leadNumber=" + URLEncoder.encode(orderNumber, "UTF-8");
				checksum = MobileSDKUtils.generateChecksum(secretCode, null, orderNumber, null);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + progAffiliate;
				
			} else {
				
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event + "&leadNumber=" + appVersion + deviceId;
				checksum = MobileSDKUtils.generateChecksum(secretCode, appVersion, deviceId, null);
		        url += HTTP_GET_PARAM_CHECKSUM + checksum + progAffiliate;
			}
		}
		
		url = url.trim();
		
		return url;
	}
	
	
	/**
	 * Do a post-download-tracking for a sale.
	 * A reasonable timeout should be provided for the HTTP GET request. 
	 * If trackback has already been performed for this appVersion the tracking will NOT occur.
	 * 
	 * @param organization
	 * @param event
	 * @param secretCode
	 * @param currency
	 * @param orderValue
	 * @param testMode
	 * @param timeout
	 * @param ltvDays
	 */
	public void trackDownloadAsSale(String organization, String event, String secretCode, String currency, String orderValue, boolean testMode, int timeout, int ltvDays) throws IllegalArgumentException {
		// Stored before delegating so getAdtTrackbackUrl sees them and builds a sale URL; a queued
		// lead keeps only the fields of QueuedLead, so these are read again when it is sent.
		this.currency = currency;
		this.orderValue = orderValue;
		trackDownloadAsLead(organization, event, secretCode, testMode, timeout, ltvDays);
	}
	
	
	/**
	 * Do a conversion trackback to record a sale with an orderNumber, currency and orderValue.
	 * A reasonable timeout should be provided for the HTTP get request.
	 * 
	 * @param organization
	 * @param event
	 * @param orderNumber
	 * @param secretCode
	 * @param currency
	 * @param orderValue
	 * @param testMode
	 * @param timeout
	 * @throws IllegalArgumentException
	 */
	public void trackSaleWithAttributionToDownload(String organization, String event, String orderNumber, String secretCode, String currency, String orderValue, boolean testMode, int timeout) throws IllegalArgumentException {
		this.testMode = testMode;
		this.currency = currency;
		this.orderValue = orderValue;
		
		long now = System.currentTimeMillis();
		// The expiry is read as epoch milliseconds, e.g. stored 1000 with now 2000 skips the
		// request; zero or an empty value means no expiry, and a non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		String ltvExpiryStr = settings.getLtvExpiry();
		if (ltvExpiryStr != null && ltvExpiryStr.length() > 0) {
			long ltvExpiry = Long.parseLong(ltvExpiryStr);
			// The expiry check runs before argument validation, so an expired LTV returns quietly
			// even when arguments are null.
			if (ltvExpiry > 0 && now > ltvExpiry) {
				Log.i(TAG, "LTV expiry passed (expiry time: " + ltvExpiry + ", now time: " + now + ") - Ignoring post-download-trackback");
				return;
			}
		}
		
		if (organization == null || event == null || orderNumber == null || secretCode == null) {
			throw new IllegalArgumentException("Error: organization, event, order number and secret code must be set");
		}
		
		try {
			String appVersion = settings.getAppVersion();
			String program = referralListener.getProgram();
			String affiliate = referralListener.getAffiliate();
			String deviceId = deviceIdentifier.getDeviceIdentifier(testMode);
			
			if (connUtils.hasConnection()) {
				// Unlike the lead path, this sends without checking the already-tracked flag, and
				// a success still goes through onTrackBackSuccess.
				String url = getTrackbackUrl(organization, event, orderNumber, secretCode, appVersion, program, affiliate, deviceId);
				Log.i(TAG, "Performing trackSaleWithAttributionToDownload: " + url);
				performHttpGetRequest(url, timeout);
				
			} else {
				Log.i(TAG, "Did not attempt PDT as there is no Internet connectivity present.");
			}
			
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, UNSUPPORTED_ALGORITHM);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, UNSUPPORTED_ENCODING);
		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
		}
	}
	
	/**
     * Performs an asynchronous HTTP GET request to the given URL, and notifies this instance when the call is finished.
     * @param url
     * @param timeout
     */
    private void performHttpGetRequest(String url, int timeout) {
    	
		AsyncHttpRequest req = new AsyncHttpRequest(timeout);
		// Registering this instance routes the outcome to onTrackBackSuccess or
		// onTrackBackFailure.
		req.setCallback(this);
		req.execute(url);
    }
	
    /**
     * onTrackBackSuccess method is called when the HTTP GET request has been successful.
     */
	@Override
	public void onTrackBackSuccess() {
		// Stores the tracked state with the current device id and the ltvDays from the latest lead
		// or sale-to-download call.
		settings.setAsTracked(deviceIdentifier.getDeviceIdentifier(testMode), ltvDays);
		if (pdtListener != null) {
			pdtListener.onTrackBackSuccess();
		}
	}

	/**
     * onTrackBackFailure method is called when the HTTP GET request has failed for some reason.
     */
	@Override
	public void onTrackBackFailure() {
		if (pdtListener != null) {
			pdtListener.onTrackBackFailure();
		}
	}

	
	public boolean clearUniqueIdentifier() {
		try {
			settings.getUniqueAppName();
		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
		}
		// Always true; tracking is reset whenever settings exists.
		boolean result = true;
		if (settings != null && result) settings.resetTracking();
		return result;
	}
	
	public boolean clearParameters() {
		boolean result = false;
		if (settings != null) {
			// The result reflects only the settings store; the device identifier is cleared as
			// well, but only when settings exists.
			result = settings.clearParameters(context);
			DeviceIdentifier.clearDeviceIdentifier();
		}
		return result;
	}
	
	public String getProgram() {
		// Null when the singleton was built without its helpers.
		return (referralListener != null) ? referralListener.getProgram() : null;
	}
	
	public String getAffiliate() {
		return (referralListener != null) ? referralListener.getAffiliate() : null;
	}
	
	public boolean hasConnection() {
		return connUtils.hasConnection();
	}
	
	public String getDeviceIdentifier() {
		return deviceIdentifier.getDeviceIdentifier(testMode);
	}
	
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	
	public AppSettings getAppSettings() {
		return settings;
	}
	
	public void setIatOnTrackbackListener(IAsyncResult listener) {
		iatListener = listener;
	}
	
	public void setExternalTrackbackUrls(String[] externalTrackbackUrls) {
		this.externalTrackbackUrls = externalTrackbackUrls;
	}
	
	public void registerCustomUrlParameters(String url) {
	    // Absent parameters give null, which is stored as-is and makes hasInAppTrackInformation
	    // return false afterwards.
	    String iatTduid = Uri.parse(url).getQueryParameter("iattduid");
	    
	    AppSettings settings = getAppSettings();
	    settings.storeIatTduid(iatTduid);
	}
	
   	/**
     * 
     * @return The IAT Tduid
     */
	public String getIatTduid() {
		return getAppSettings().getIatTduid();
	}
	
	
	/**
	 * Reports a sale attributed to the last click, using the stored iAT tduid
	 * 
	 * @param organization
     * @param event
     * @param orderNumber The sale transaction id - your internal id
     * @param secretCode
     * @param timeout
     * @param currency
     * @param orderValue plain sale value without currency tag
	 */
	public void trackSaleWithAttributionToLastClick(String organization, String event, String orderNumber, String secretCode, int timeout, String currency, String orderValue) {
		if (organization == null || event == null || orderNumber == null || secretCode == null || currency == null || orderValue == null) {
			throw new IllegalArgumentException("Error: organization, event, order number, secret code, currency and order value must be set");
		}
		
		String iATTduid = getAppSettings().getIatTduid();
					
		String checkSum = null;
		
	    try {
			// A failure here leaves checkSum null, which sends control to the error log below
			// instead of making a request.
			checkSum = MobileSDKUtils.generateChecksum(secretCode, null, orderNumber, orderValue);
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	    
	    String finalTduid = iATTduid;
	    
	    String deviceId = deviceIdentifier.getDeviceIdentifier(testMode);
	    // When the stored iAT tduid equals the device id, ignoring case, the sale is sent with
	    // deviceid instead of tduid.
	    boolean useDeviceID = iATTduid != null && iATTduid.equalsIgnoreCase(deviceId);
	    
	    if(useDeviceID) finalTduid = deviceId;
			
		// Only finalTduid and checkSum can still be null here, since the other values were checked
		// at entry.
		if(organization != null && event != null && orderNumber != null && currency != null && checkSum != null && finalTduid != null) {
		    if (connUtils.hasConnection()) {
				String url = BASE_URL_SALE + "?organization=" + organization + "&event=" + event + "&orderNumber=" 
					+ encodeQueryValue(orderNumber) + "&orderValue=" + encodeQueryValue(orderValue) + "&currency=" + encodeQueryValue(currency) + "&checksum="+checkSum + "&tduid=" + encodeQueryValue(finalTduid);
				if(useDeviceID)
					url = BASE_URL_SALE + "?organization=" + organization + "&event=" + event + "&orderNumber=" 
										+ encodeQueryValue(orderNumber) + "&orderValue=" + encodeQueryValue(orderValue) + "&currency=" + encodeQueryValue(currency) + "&checksum="+checkSum + "&deviceid=" + encodeQueryValue(finalTduid);
				
				Log.i(TAG, "Performing trackSaleWithAttributionToLastClick: " + url);
				// Uses the iAT request path, so success does not mark the app as tracked or notify
				// the PDT listener.
				performIatHttpGetRequest(url, timeout);
				
			} else {
				Log.i(TAG, "Did not attempt IAT as there is no Internet connectivity present.");
			}
		} else {
			Log.e(TAG, "Did not attempt IAT as organization/event/orderNumber/currency/checksum/iatTduid is missing");
		}
	}
	
	
	/**
	 * 
	 * @return true if the app has iAT information
	 */
	public boolean hasInAppTrackInformation() {
		String iATTduid = getAppSettings().getIatTduid();
		
		// An empty stored string still counts as present; only null returns false.
		return iATTduid != null;
	}
	
    /**
     * Performs an asynchronous HTTP GET request to the given URL, and notifies the iAT listener, if set, when the call is finished.
     * @param url
     * @param timeout
     */
    private void performIatHttpGetRequest(String url, int timeout) {
		AsyncHttpRequest req = new AsyncHttpRequest(timeout);
		// With no iAT listener set, the request runs with no callback and its outcome is not
		// reported.
		if (iatListener != null)
			req.setCallback(iatListener);
		req.execute(url);
    }

    private static String encodeQueryValue(String value) {
		try {
			// Java platforms must support UTF-8, so the catch below turns an unexpected checked
			// exception into an unchecked one.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(UNSUPPORTED_ENCODING, e);
		}
    }
}
