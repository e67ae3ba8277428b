package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.RunTaskState;
import com.bellemex.internal.managers.ProvisionManager;

/**
 * Handles {@code runAd()} and {@code prefetchAd()}, provide sanity checks and get provision if required.
 * 
 */
public class AdHandler {
	
    private AdSpaceController adSpaceController;

    public AdHandler(AdSpaceController adSpaceController) {

	this.adSpaceController = adSpaceController;
    }

    public void prefetchAd() {

	handlePrefetchAd();
    }

    public void runAd() {

	// Only a READY state starts a run. handleRunAd switches the state to IN_PROGRESS, so further
	// runAd calls are ignored while a run is pending.
	if (adSpaceController.model().getAdSpaceRunTaskState() == RunTaskState.READY) {
	    handleRunAd();
	}
    }

    /** Perform the series of API checks for Run Ad */
    private void handleRunAd() {

	adSpaceController.model().setAdSpaceRunTaskState(RunTaskState.IN_PROGRESS);

	ProvisionManager provisionManager = ProvisionManager.sharedInstance(adSpaceController.model().getDeviceInfo());

	if (provisionManager.isProvisioned()) {
	    // First check whether all permission is provided
	    if (provisionManager.isSdkEnabled() && adSpaceController.hasRequiredPermissions() && adSpaceController.checkValidSid()) {
		adSpaceController.model().getAdManager().runAd();
	    } else {
		// Nothing runs, so let a later runAd start again
		adSpaceController.model().setAdSpaceRunTaskState(RunTaskState.READY);
	    }

	} else {
	    // The retry calls handleRunAd directly. The state is already IN_PROGRESS, so going through
	    // runAd would drop the retry.
	    if (!handleProvision(provisionManager, new Runnable() {
		public void run() {
		    handleRunAd();
		}
	    })) {
		// No retry is pending any more, so let a later runAd start again
		adSpaceController.model().setAdSpaceRunTaskState(RunTaskState.READY);
	    }
	}

	// Exception logs are published on every pass, whether the ad ran, was skipped or a retry was
	// scheduled.
	adSpaceController.publishExistingExceptionLog();
    }

    /** Perform the series of API checks for Prefetch Ad */
    private void handlePrefetchAd() {

	ProvisionManager provisionManager = ProvisionManager.sharedInstance(adSpaceController.model().getDeviceInfo());

	if (provisionManager != null && provisionManager.isProvisioned()) {
	    if (provisionManager.isSdkEnabled()) {
		if (adSpaceController.hasRequiredPermissions() && adSpaceController.checkValidSid()) {
		    adSpaceController.model().getAdManager().prefetchAd();
		}
	    }
	} else {
	    handleProvision(provisionManager, new Runnable() {
		public void run() {
		    // Prefetch has no state guard, so the retry can go back through the public entry
		    // point.
		    prefetchAd();
		}
	    });
	}

	adSpaceController.publishExistingExceptionLog();
    }

    /** handle provision request if failed, returns false when no retry was posted */
    private boolean handleProvision(final ProvisionManager provisionManager, Runnable retryRunnable) {
	// Only a FAILED provision is requested again. Any other state counts as still pending and is
	// polled again after 500 ms.
	if (provisionManager != null && provisionManager.getProvisionState() == ProvisionManager.ProvisionState.FAILED) {
	    // In case of failed provision try to get new, only retry if the max attempt count is not reached
	    provisionManager.provision();

	    // After a fresh provision request, the retry comes in 5000 ms, and only until the manager
	    // reports the maximum tries reached.
	    if (!provisionManager.isMaxProvisionerTryReached()) {
		adSpaceController.getAdUiHandler().postDelayed(retryRunnable, 5000);
	    } else {
		return false;
	    }
	} else {
	    // Otherwise retry the call shortly
	    adSpaceController.getAdUiHandler().postDelayed(retryRunnable, 500);
	}
	return true;
    }
}
