/*
 * Fetches the Google Play advertising ID on a background thread and passes an identifier to a
 * listener on the main thread. doInBackground asks Play services and turns any of the listed
 * failures into a null result. onPostExecute then uses the ad ID and its limit-ad-tracking flag,
 * or else the device's ANDROID_ID. cleanUp drops the context and listener, so a task that finishes
 * later neither reads settings nor calls back.
 */
package com.bellemex.internal.linking;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void,Void,AdvertisingIdClient.Info> 
{
	private Context mContext;
	private AdvertisingIdStatusListener adIdListener;	
	private String advertisingId;
	private boolean dnt;
	
	private static boolean isAndroidIDAlreadyRetrieved = false;
	
	private String androidId;
		
	public AdvertisingIdTask(Context mContext, AdvertisingIdStatusListener adIdListener)
	{
		this.mContext  = mContext;
		this.adIdListener = adIdListener;
	}
	
	/**
	 * Call when the owner goes away; both later callbacks check these fields for null before using
	 * them.
	 */
	public void cleanUp()
	{
		adIdListener = null;
		mContext = null;
	}
	
	@Override
	protected AdvertisingIdClient.Info doInBackground(Void... params)
	{
		AdvertisingIdClient.Info adInfo = null; 
		
		try
		{
			if(mContext != null)
			{
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);	
			}	
			
		} 
		catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IllegalStateException | IllegalArgumentException e) 
		{
			// Not playing an issue for app developer. We will take other key as identification.
		} 
		
		return adInfo;
	}
	
	@Override
	protected void onPostExecute(AdvertisingIdClient.Info adInfo) 
	{
		String adId = null;
		
		if(adInfo != null) 
		{
			advertisingId = adInfo.getId();
			adId = advertisingId;
			dnt = adInfo.isLimitAdTrackingEnabled();
			isAndroidIDAlreadyRetrieved = true;
		} 
		else 
		{
			// No Ad ID found. So, returning the Android ID as the Advertising Identifier.
			if(mContext != null) 
			{
				// Only reached when Play services gave nothing; with no context adId stays null.
				androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				adId = androidId;
				isAndroidIDAlreadyRetrieved = true;
			}
		}
		
		if(adIdListener != null) 
		{
			// adId can be null here, and the second argument is always null.
			adIdListener.onIdRetrieved(adId, null);
		}
	}
}
