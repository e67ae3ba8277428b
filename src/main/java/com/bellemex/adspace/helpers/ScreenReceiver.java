package com.bellemex.adspace.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellemex.adspace.AdSpaceController;

/**
 * Broadcast receiver for screen off and user present events: pauses the ad space on screen off and resumes it when the user
 * is present again, if it was paused by this receiver.
 * 
 */
public class ScreenReceiver extends BroadcastReceiver
{
	// set when the ad space was paused by this receiver
	private boolean isAdSpacePausedFromScreenReceiver = false;

	private AdSpaceController adSpaceController;
	
	public ScreenReceiver(AdSpaceController adSpaceController) {
		this.adSpaceController = adSpaceController;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
	
	String action = intent.getAction();

	// Resume only if this receiver did the pause, so an ad space paused elsewhere stays paused
	// after unlock.
	if (action.equals(Intent.ACTION_USER_PRESENT))
	{
	    if (isAdSpacePausedFromScreenReceiver && adSpaceController.isPaused())
	    {
	    	adSpaceController.resume();
	    	isAdSpacePausedFromScreenReceiver = false;
	    }
	}
	else if (action.equals(Intent.ACTION_SCREEN_OFF))
	{
	    // The flag is set only when this receiver paused it. An ad space that was already paused
	    // is left unmarked.
	    if (!adSpaceController.isPaused())
	    {
	    	adSpaceController.pause();
		isAdSpacePausedFromScreenReceiver = true;
	    }
	}
    }

}
