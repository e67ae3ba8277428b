package ad.banner;

import android.content.Context;
import ads.core.AdError;

/**
 * A BridgedAdView for mid-rectangle ("mr") ads that refuses to fetch
 * while the limit flag shared by all instances is set.
 * 
 */
public class RectangleLimiter extends BridgedAdView {

	/**
	 * Static, so a limit set through any instance blocks fetches on every instance.
	 */
	private static boolean limitReached;

	public RectangleLimiter(Context context) {
		super(context);
		setParam("s", "mr");
	}

	@Override
	public void init() {
	}

	@Override
	public void setLimitReached() {
		limitReached = true;
	}

	@Override
	protected void clearLimitReached() {
		limitReached = false;
	}

	@Override
	public void fetch() {
		// While set, the error is reported and nothing is requested.
		if (limitReached) {
			reportError(AdError.FETCH_LIMIT_EXCEEDED);
		} else {
			super.fetch();
		}
	}

}
