/*
 * Exposes a static setSize method on the wisp.layout remote class. The call block built by
 * registerRpcClass checks the width/height map with checkSanity, rounds both values to whole
 * pixels, passes them to AdSpaceController.resizeAdView and answers the request. A failed check
 * answers with an error message instead. sendViewPortEvent sends a static viewport event under the
 * same class name.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.RPCEventBuilder;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

/**
 * Handles the setSize Wisper method which resizes the AdSpace.
 *
 */
public class AdLayoutHandler extends WisperObject {

    /**
     * Written by checkSanity on each failure and read by the call block right after checkSanity
     * returns true; being static, it holds only the latest failure's message.
     */
    private static String error_message;

    /**
     * Sanity check for setSize method.
     *
     * @param params
     *            the method parameters.
     *
     *
     * @return boolean TRUE if the sanity check fails otherwise FALSE.
     */
    private static boolean checkSanity(final HashMap params) {

	// Starts as failing and is cleared only by the last branch, so the checks run in order and the
	// first one that fails picks the message.
	boolean notSane = true;

	if (params == null) {
	    error_message = "Method parameter is not provided.";
	} else if (params.size() != 2 || params.get("width") == null || params.get("height") == null) {
	    // Exactly two entries are required, so a map with any key besides width and height fails
	    // here.
	    error_message = "Method parameter length does not match or parameter values null.";
	} else if (StringUtils.isBlank(params.get("width").toString()) || StringUtils.isBlank(params.get("height").toString())) {
	    error_message = "Method parameter values null or empty.";
	} else if (!(isNumber(params.get("width").toString()) && isNumber(params.get("height").toString()))) {
	    error_message = "Method parameter parsing error.";
	} else {
	    notSane = false;
	}

	return notSane;
    }

    private static boolean isNumber(String number) {
	// Accepts an optional minus sign, digits and an optional fraction: "-12" and "320.5" pass,
	// while "+5", ".5", "1e3" and " 5" fail.
	return number.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Registering SetSize Method to the WispClassModel.
     *
     *
     * @return WisperClassModel the WisperClassModel for the "SetSize" WisperInstanceModel Object.
     */
    public static WisperClassModel registerRpcClass() {

	WisperClassModel wispModel = new WisperClassModel(AdLayoutHandler.class, "wisp.layout");
	WisperMethod setSize = new WisperMethod("setSize", "setSize", WisperParameterType.HASHMAP);
	setSize.setCallBlock(new CallBlock() {

	    public void perform(RemoteObjectController controller, WisperInstanceModel model, WisperMethod method, Request request) {
		try {

		    Response response = request.createResponse();
		    AdSpaceController adSpaceController = (AdSpaceController) controller.getExtra("adspaceController");

		    HashMap params = (HashMap) request.getParams()[0];

		    if (checkSanity(params)) {
			sendError(controller, request, error_message);
			return;
		    }

		    // Values go through their string form, so numbers and numeric strings both work;
		    // Math.round picks the nearest int, so "320.5" becomes 321 and "49.4" becomes 49.
		    adSpaceController.resizeAdView((int) Math.round(Double.parseDouble(params.get("width").toString())),
			    (int) Math.round(Double.parseDouble(params.get("height").toString())));

		    request.getResponseBlock().perform(response, null);
		} catch (NumberFormatException e) {
		    e.printStackTrace();
		    sendError(controller, request, "Method parameter parsing error.");
		}
	    }
	});
	wispModel.addStaticMethod(setSize);
	return wispModel;
    }

    /**
     * Sends Error message and Request ID.
     *
     * @return void.
     */
    private static void sendError(RemoteObjectController controller, Request request, String error) {
	// Uses error domain NATIVE with code 0, tagged with the request identifier.
	controller.sendMessage(new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0).withId(request.getIdentifier()).withMessage(error).build());
    }

    public static void sendViewPortEvent(RemoteObjectController controller, HashMap params) {

	// Static event with no instance identifier; params is the event value.
	controller.sendMessage(new RPCEventBuilder().withInstanceIdentifier(null).withMethodName("wisp.layout").withName("viewport").withValue(params)
		.buildStaticEvent());

    }
}
