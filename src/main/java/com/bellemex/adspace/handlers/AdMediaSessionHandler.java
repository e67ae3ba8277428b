/*
 * Counts nested media sessions for one ad space and tells the media session listener only at the
 * edges: onMediaSessionStarting when the count rises from zero, and onMediaSessionFinished when it
 * falls back to zero. registerRpcClass exposes claimSession and releaseSession as static methods
 * of wisp.ctrl.media. Their call blocks call startMediaSession and finishMediaSession on the
 * AdSpaceController, then answer the request.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.listeners.ListenerDispatch;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

/**
 * Handles the Media Session for an Ad Unit. Implemented Methods {@code claimMediaSession()} and
 * {@code releaseMediaSession()}
 * 
 */
public class AdMediaSessionHandler extends WisperObject {

    /**
     * Static, so each constructor call replaces it for the whole class; registerRpcClass reads it.
     */
    private static AdSpaceController adSpaceController;

    private int totalActiveMediaSession;

    private AdSpace adSpace;

    private ListenerDispatch listenerDispatch;

    public AdMediaSessionHandler(AdSpace adSpace, AdSpaceController adSpaceController, ListenerDispatch listenerDispatch){

	AdMediaSessionHandler.adSpaceController = adSpaceController;
	this.adSpace = adSpace;
	this.listenerDispatch = listenerDispatch;
	this.totalActiveMediaSession = 0;
    }

    /**
     * Registering Wisper Methods for the media session like, "claimSession" and "releaseSession" to the WispClassModel.
     * 
     * @return WisperClassModel the WisperClassModel for the "wisp.ctrl.media" WisperInstanceModel Object.
     */
    public static WisperClassModel registerRpcClass() {

	// Read once here, so both call blocks keep the controller stored when registration ran, even
	// if a later constructor replaces the field.
	final AdSpaceController controller = adSpaceController;
	
	WisperClassModel wispModel = new WisperClassModel(AdMediaSessionHandler.class, "wisp.ctrl.media");
	WisperMethod claimSession = new WisperMethod("claimSession", "claimMediaSession");
	claimSession.setCallBlock(new CallBlock() {
	    public void perform(RemoteObjectController remoteController, WisperInstanceModel model, WisperMethod method, Request request) {
		Response response = request.createResponse();		
		controller.startMediaSession();
		request.getResponseBlock().perform(response, null);
	    }
	});
	wispModel.addStaticMethod(claimSession);

	WisperMethod releaseSession = new WisperMethod("releaseSession", "releaseMediaSession");
	releaseSession.setCallBlock(new CallBlock() {
	    public void perform(RemoteObjectController remoteController, WisperInstanceModel model, WisperMethod method, Request request) {
		Response response = request.createResponse();		
		controller.finishMediaSession();
		request.getResponseBlock().perform(response, null);
	    }
	});
	wispModel.addStaticMethod(releaseSession);

	return wispModel;
    }
    
    public void finishMediaSession() {
	// The guard keeps the count from going below zero, so a release with no open session does
	// nothing.
	if (totalActiveMediaSession > 0) {	    
	    totalActiveMediaSession--;
		
	    if(totalActiveMediaSession == 0 && listenerDispatch.getMediaSessionEventListener() != null) {
		listenerDispatch.getMediaSessionEventListener().onMediaSessionFinished(adSpace);
	    }
	}

    }

    public void startMediaSession() {

	// Only the first claim notifies. Claim, claim, release, release gives one starting callback
	// and one finished callback, the finished one on the second release.
	if (totalActiveMediaSession == 0 && listenerDispatch.getMediaSessionEventListener() != null) {
	    listenerDispatch.getMediaSessionEventListener().onMediaSessionStarting(adSpace);
	}

	totalActiveMediaSession++;
    }

}
