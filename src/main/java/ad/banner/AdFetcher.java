/*
 * Declares a final ad container that hands its context and config to AdContainer.
 */
package ad.banner;

import android.content.Context;
import ads.core.AdConfig;

public final class AdFetcher extends AdContainer {

	public AdFetcher(Context context, AdConfig config) {
		super(context, config);
	}

}
