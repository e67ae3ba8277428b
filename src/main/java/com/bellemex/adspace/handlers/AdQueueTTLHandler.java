package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;

/**
 * Handles TTL of ads in the AdQueue
 * 
 */
public class AdQueueTTLHandler {
	private AdQueueHandler adQueueHandler;
	
	public AdQueueTTLHandler(AdQueueHandler adQueueHandler) {
		this.adQueueHandler = adQueueHandler;
	}
	
	/**
	 * Checks if the {@code adInfo} is within TTL
	 * 
	 * @param adInfo
	 *            the adInfo
	 * @return true if yes otherwise false
	 */
	private boolean isAdInfoWithinTTL(AdInfo adInfo) {
		long currentTime = System.currentTimeMillis();
		// The TTL is in seconds, e.g. 30 gives 30000 ms.
		long ttlInMilli = adInfo.getAdTTL() * 1000L;

		// An ad whose elapsed time equals its TTL still counts as valid.
		if ((currentTime - adInfo.getAdReceiveTime()) > ttlInMilli) {
			return false;
		} else
			return true;
	}
	
	/**
	 * Checks if the {@code adInfo} has no TTL
	 * 
	 * @param adInfo
	 *            the {@code AdInfo}
	 * @return true if {@code adInfo}'s adReceiveTime or ttl is negative
	 */
	private boolean isAdInfoWithoutTTL(AdInfo adInfo) {
		// A negative receive time or TTL means the ad never expires.
		if (adInfo.getAdReceiveTime() < 0 || adInfo.getAdTTL() < 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Checks if {@code adInfo} is valid by checking its TTL only
	 * 
	 * @param adInfo
	 *            the {@code AdInfo}
	 * @return true if {@code adInfo} is within TTL or it has no TTL
	 */
	private boolean isValidAdInfo(AdInfo adInfo) {
		return isAdInfoWithoutTTL(adInfo) || isAdInfoWithinTTL(adInfo);
	}
	
	/**
	 * Gets the first valid {@code AdInfo} in the queue
	 * 
	 * @return the {@code AdInfo}, otherwise null
	 */
	public AdInfo getAdInfo() {
		// Expired ads are polled off and dropped, so this consumes entries until a valid one is
		// found. Returns null once the queue is empty.
		AdInfo adInfo = adQueueHandler.poll();

		while (adInfo != null && !isValidAdInfo(adInfo))
			adInfo = adQueueHandler.poll();

		return adInfo;
	}
}
