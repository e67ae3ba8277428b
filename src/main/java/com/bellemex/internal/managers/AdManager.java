/*
 * Runs the request cycle of one ad space. It builds a request URL through AdUrlHelper, posts it
 * through HttpManager and parses the reply into an AdInfo. Loading, loaded, no-ad, prefetch and
 * error events are reported to the registered AdSpaceActionHandler. Background work runs in
 * PrefetchAdTask and RunAdTask, both built on an AdTaskContext that holds this manager. onRunAd
 * shows the next queued ad and, with auto-update on, schedules the next refresh and prefetches
 * another. The refresh delay in updateFrequency comes from the shown ad and drops back to 60
 * seconds after errors or no-ad results. WSTaskScheduler fires RunAdTaskRunner after that delay.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.BandwidthExceedException;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.InsufficientPermissionException;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.NoAdException;
import com.bellemex.exception.WSException;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.entity.PerfReq.PerformanceStatus;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.managers.tasks.AdTask;
import com.bellemex.internal.managers.tasks.AdTaskContext;
import com.bellemex.internal.managers.tasks.PrefetchAdTask;
import com.bellemex.internal.managers.tasks.RunAdTask;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSTaskScheduler;
import com.bellemex.internal.util.WSURLEncoder;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

public final class AdManager {

	/**
	 * updateFrequency is kept in seconds and multiplied by this only when scheduling.
	 */
	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;
	/**
	 * Minimum gap in milliseconds between two requests that checkRequestThreshold lets through.
	 */
	private static final long CONCURRENT_REQUEST_THRESHOLD = 250;
	private static final String TAG = AdManager.class.getName();
	/**
	 * Update frequency (in seconds) used after an error or a no-ad response.
	 */
	private static final long ERROR_UPDATE_FREQUENCY = 60;
	/**
	 * Timer duration in seconds between auto ad refreshes.
	 */
	private long updateFrequency = ERROR_UPDATE_FREQUENCY;

	private AdSpaceController adSpaceController;
	private AdSpaceActionHandler adSpaceActionController;

	private AdTaskContext adTaskContext;
	/**
	 * Only the most recent task of each kind is held, and cleanUp cancels only those.
	 */
	private AsyncTask prefetchAsyncTask;
	private AsyncTask runAsyncTask;
	private AdUrlHelper urlHelper;

	/**
	 * Task scheduler is responsible for running the ad update on the
	 * corresponding update frequency.
	 */
	private WSTaskScheduler taskScheduler;

	private HttpManager httpManager;

	/**
	 * -1 makes the first request pass, since -1 + 250 is below any current epoch time.
	 */
	private long lastUpdateTime = -1;

	private Boolean isPaused = false;

	public AdManager(Context context, final AdSpaceController adSpaceController) {
		this.adSpaceController = adSpaceController;
		this.httpManager = new HttpManager();
		// The context is given this manager, so tasks built on it reach back into the manager.
		this.adTaskContext = new AdTaskContext(this, context, adSpaceController.getDeviceInfo());
		this.taskScheduler = new WSTaskScheduler();
		this.urlHelper = new AdUrlHelper(adTaskContext.getPerformanceMeasurer(), adSpaceController.getDeviceInfo(),
				adSpaceController.getSid());
	}

	/**
	 * The window is measured from the last allowed call, because rejected calls do not update
	 * lastUpdateTime. Example: last allowed 1000, a call at 1200 is refused (1250 < 1200 fails),
	 * and one at 1300 passes and sets last to 1300.
	 */
	private boolean checkRequestThreshold() {
		boolean allow = false;
		final long newUpdateTime = new Date().getTime();
		if ((this.lastUpdateTime + CONCURRENT_REQUEST_THRESHOLD) < newUpdateTime) {
			allow = true;
			this.lastUpdateTime = newUpdateTime;
		}
		return allow;
	}

	/**
	 * Keeps the path as is and runs only the query part through the extra RFC 3986 encoding. A URL
	 * without '?' makes urlParts[1] throw, which requestAd reports as SDK_ERROR.
	 */
	private String encodeRFC3986ExtraCharaters(final String url) {
		final String[] urlParts = url.split("[?]");
		String encodedUrl = urlParts[0];
		encodedUrl += "?";
		encodedUrl += WSURLEncoder.encodeRFC3986ExtraCharacters(urlParts[1]);
		return encodedUrl;
	}

	/**
	 * Maps the four listed HTTP codes to their performance status; every other code is recorded as
	 * ERROR.
	 */
	private PerformanceStatus getPerformanceHttpStatus(final int statusCode) {
		PerformanceStatus status = PerformanceStatus.ERROR;
		switch (statusCode) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				status = PerformanceStatus.HTTP_FORBIDDEN;
				break;
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				status = PerformanceStatus.TIMEOUT;
				break;
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				status = PerformanceStatus.HTTP_NOT_IMPLEMENTED;
				break;
			case HttpURLConnection.HTTP_BAD_GATEWAY:
				status = PerformanceStatus.HTTP_BAD_GATEWAY;
				break;
			default:
				break;
		}
		return status;
	}

	private void pauseAdUpdateTask() {
		if (this.taskScheduler != null) {
			// A null scheduler state defers the pause: the PauseAdTaskRunner is parked in the
			// scheduler and isPaused stays false until that runner calls pauseAdUpdate again.
			if ((this.taskScheduler.getSchedulerState() == null)) {
				this.taskScheduler.setPendingPauseTask(new PauseAdTaskRunner());
			} else {
				this.isPaused = true;
				this.taskScheduler.pause();
			}
		}
	}

	private void publishAdLoaded(AdInfo.AdType type) {
		if (adSpaceActionController != null) {
			adSpaceActionController.onAdLoaded(type);
		}
	}

	private void publishAdLoading() {
		if (adSpaceActionController != null) {
			adSpaceActionController.onAdLoading();
		}
	}

	private void publishNoAd() {
		// Reset before rescheduling, so after a no-ad result the next try comes 60 seconds later.
		updateFrequency = ERROR_UPDATE_FREQUENCY;
		if (adSpaceActionController != null) {
			adSpaceActionController.onNoAd();
		}

		if (adSpaceController.model().getAdBehaviour().isAutoUpdate()) {
			startAdUpdate();
		}
	}

	private void resumeAdUpdateTask() {
		if (this.taskScheduler != null) {
			this.isPaused = false;
			this.taskScheduler.resume();
		}
	}

	private void startAdUpdateTask() {
		// Stopping first leaves at most one refresh pending. Example: an updateFrequency of 30
		// schedules runAd after 30000 ms.
		stopAdUpdateTask();
		taskScheduler.scheduleTask(new RunAdTaskRunner(),
				updateFrequency * SECOND_TO_MILISECOND_CONVERSION_UNIT);
	}

	private void stopAdUpdateTask() {
		if (null != taskScheduler) {
			taskScheduler.stop();
		}
	}

	public void cleanUp() {
		try {
			// Kept locally because adSpaceController is nulled before the queue is cleared.
			final AdSpaceController controller = this.adSpaceController;
			// The handler is cleared first, so callbacks from tasks still finishing publish
			// nothing.
			this.adSpaceActionController = null;
			this.adSpaceController = null;
			stopAdUpdate();
			if ((this.prefetchAsyncTask != null) && !this.prefetchAsyncTask.isCancelled()) {
				this.prefetchAsyncTask.cancel(true);
			}
			if ((this.runAsyncTask != null) && !this.runAsyncTask.isCancelled()) {
				this.runAsyncTask.cancel(true);
			}
			if (controller != null) {
				controller.getQueueHandler().clearQueue();
			}
			clearExtraURLParameters();
			urlHelper.clearRequestCache(null);
			disconnectHttpConnection();
		} catch (Exception e) {
		}
	}

	public void clearExtraURLParameters() {
		urlHelper.clearExtraURLParameters();
	}

	public void disconnectHttpConnection() {
		httpManager.disconnect();
	}

	public AdQueueHandler getAdQueueHandler() {
		return adSpaceController.getQueueHandler();
	}

	public Map<String, String> getExtraURLParameters() {
		return urlHelper.getExtraURLParameters();
	}

	public AdInfo getNextAdInfo() {
		return adSpaceController.getQueueHandler().getNextElement();
	}

	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Does nothing when no handler is set or the queue is empty, so no refresh is scheduled
	 * either.
	 */
	public void onRunAd() {
		final AdQueueHandler queueHandler = adSpaceController.getQueueHandler();
		if (adSpaceActionController != null) {
			// Check wether the queue has atleast one value ?
			if (!queueHandler.isQueueEmpty()) {
				final AdInfo adInfo = queueHandler.poll();
				// Set before startAdUpdate so the next refresh uses the interval carried by the ad
				// being shown.
				updateFrequency = adInfo.getUpdateFrequency();
				adSpaceActionController.onRunAd(adInfo);

				if (adSpaceController.model().getAdBehaviour().isAutoUpdate()) {
					startAdUpdate();
					prefetchAd(); // auto caching
				}
			}
		}
	}

	public void pauseAdUpdate() {
		pauseAdUpdateTask();
	}

	public void prefetchAd() {
		prefetchAsyncTask = new PrefetchAdTask(this.adTaskContext).execute();
	}

	/**
	 * performanceRequest is stopped in every case, including when an exception is published. It is
	 * marked OK only for a valid OK result, and a result with any other status publishes nothing.
	 */
	public void processResultData(final AdTask task, final AdInfo result, final PerfReq performanceRequest) {
		try {
			if (result != null) {
				if (result.getStatus() == AdInfo.AdStatus.OK) {
					// An OK result that fails this check is reported as an
					// InsufficientPermissionException, not as loaded.
					if (IOUtils.isValidAdInfo(result, adTaskContext.getAdManagerContext())) {
						if (performanceRequest != null) {
							performanceRequest.setRequestId(result.getRequestId());
							performanceRequest.setStatus(PerformanceStatus.OK);
						}

						publishAdLoaded(result.getType());
						// Hands the ad to the task only after publishAdLoaded has been sent.
						task.execute(result);
					} else {
						publishErrorRaised(new InsufficientPermissionException());
					}
				} else if (result.getStatus() == AdInfo.AdStatus.ERROR) {
					publishErrorRaised(new NoAdException(result.getErrorText()));
				} else if (result.getStatus() == AdInfo.AdStatus.NO_AD) {
					publishNoAd();
				}

			} else {
				// A null result is handled like a NO_AD status, including the auto-update retry.
				publishNoAd();
			}
		} catch (Exception e) {
			publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
		} finally {
			if (performanceRequest != null) {
				performanceRequest.stop();
			}
		}
	}

	public void publishErrorRaised(final ExceptionTypes exceptionType, final String message, final Exception exception) {
		// Errors fall back to the 60-second interval before any retry is scheduled.
		updateFrequency = ERROR_UPDATE_FREQUENCY;
		if (adSpaceActionController != null) {
			adSpaceActionController.onErrorRaised(this, exceptionType, message, exception);
		}

		// Reads adSpaceController, so this throws if it runs after cleanUp.
		if (adSpaceController.model().getAdBehaviour().isAutoUpdate()) {
			startAdUpdate();
		}
	}

	public void publishErrorRaised(final WSException exception) {
		publishErrorRaised(exception.getExceptionType(), exception.getMessage(), exception);

	}

	public void publishPrefetchAd(final PrefetchStatus prefetchAdStatus) {
		if (adSpaceActionController != null) {
			adSpaceActionController.onPrefetchAd(prefetchAdStatus);
		}
	}

	public boolean removeExtraURLParameter(final String key) {
		return urlHelper.removeExtraURLParameter(key);
	}

	/**
	 * Synchronized so that the throttle check and the shared HttpManager serve one request at a
	 * time. It returns null when throttled, when the body is empty or when an error is published.
	 * Only failure statuses are set here, so performanceRequest must be non-null whenever an
	 * exception is caught; OK is set later by processResultData.
	 */
	public synchronized AdInfo requestAd(final PerfReq performanceRequest) {
		if (checkRequestThreshold()) {
			AdInfo adInfo = null;
			PerformanceStatus status = null;
			publishAdLoading();
			try {
				String requestUrl = urlHelper.prepareRequestUrl(adTaskContext
						.getAdManagerContext());
				requestUrl = encodeRFC3986ExtraCharaters(requestUrl);
				final byte[] byteArrayResponse = httpManager.getResponseFromHttpRequestWithPOST(requestUrl, adTaskContext.getDeviceInfo().getDeviceUserAgent());
				String stringResult = null;
				if (byteArrayResponse != null) {
					stringResult = IOUtils.convertByteArraytoString(byteArrayResponse);
				}

				if (stringResult != null) {
					adInfo = new AdInfo(stringResult);
				} else {
					// An empty response counts as no ad, and the method returns null.
					publishNoAd();
				}
			} catch (JSONException e) {
				publishErrorRaised(ExceptionTypes.JSON_PARSE_ERROR, e.getMessage(), e);
				status = PerformanceStatus.JSON_PARSE_ERROR;
			} catch (NetworkException e) {
				publishErrorRaised(e);
				// The HTTP status carried by the NetworkException picks the performance status,
				// for example 504 becomes TIMEOUT.
				status = this.getPerformanceHttpStatus(e.getStatusCode());
			} catch (Exception e) {
				publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
				status = PerformanceStatus.ERROR;
			} finally {
				if (status != null) {
					performanceRequest.setStatus(status);
				}
			}
			return adInfo;
		} else {
			// A call inside the 250 ms window is reported as an error and also schedules the
			// 60-second retry when auto-update is on.
			publishErrorRaised(new BandwidthExceedException());
			return null;

		}
	}

	public void reset(final String sid, final Location location) {
		setCurrentUserLocation(location);
		adSpaceController.getQueueHandler().clearQueue();
		// Clears queued ads and the cached request state for the given sid, so the next request is
		// built fresh.
		urlHelper.clearRequestCache(sid);
	}

	public void resumeAdUpdate() {
		resumeAdUpdateTask();
	}

	/*
	 * Execution part of AD Manager
	 */
	public void runAd() {
		runAsyncTask = new RunAdTask(adTaskContext).execute();
	}

	public void setAdSpaceActionController(final AdSpaceActionHandler adSpaceActionController) {
		this.adSpaceActionController = adSpaceActionController;
	}

	public void setAdSpaceWidthInDIP(final int width) {
		urlHelper.setAdSpaceWidthInDIP(width);
	}

	public void setCurrentUserLocation(final Location location) {
		urlHelper.setCurrentUserLocation(location);
	}

	public boolean setExtraURLParameter(final String key, final String value) {
		return urlHelper.setExtraURLParameter(key, value);
	}

	public void startAdUpdate() {
		// While paused this does nothing, and resumeAdUpdate does not reschedule by itself, so a
		// refresh resumes only through the scheduler or a later start.
		if (!isPaused()) {
			startAdUpdateTask();
		}
	}

	public void stopAdUpdate() {
		stopAdUpdateTask();
	}

	public void stopPrefetchCaching(final boolean dontForceCacheFile) {
		// The flag goes to the file cache manager shared through the task context, which decides
		// what stopping means.
		adTaskContext.getFileCacheManager().setStopIndicator(dontForceCacheFile);
	}

	/**
	 * Pause the ad refresh.
	 */
	private class PauseAdTaskRunner implements Runnable {
		/**
		 * Re-enters pauseAdUpdate, which pauses immediately once the scheduler has a state.
		 */
		@Override
		public void run() {
			AdManager.this.pauseAdUpdate();
		}
	}

	/**
	 * Set of new task to be running after a specified amount of time.
	 */
	private class RunAdTaskRunner implements Runnable {
		@Override
		public void run() {
			// Each timer firing starts a new RunAdTask and replaces the reference cleanUp would
			// cancel.
			AdManager.this.runAd();
		}
	}

}
