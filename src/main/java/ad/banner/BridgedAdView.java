/*
 * Creates a VideoPlugin tied to this view and exposes it to the web view's JavaScript as "Video".
 */
package ad.banner;

import android.content.Context;
import app.video.plugin.VideoPlugin;

public abstract class BridgedAdView extends AdBridgeHost {

	public BridgedAdView(Context context) {
		super(context);
		jsBridge = new VideoPlugin(this);
		getWebView().addJavascriptInterface(jsBridge, "Video");
	}

	protected VideoPlugin jsBridge;
}
