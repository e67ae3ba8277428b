package ads.core;

import android.content.Context;
import android.util.AttributeSet;

import ad.banner.BannerAdView;
import ad.banner.LeaderboardLimiter;
import sdk.ads.api.internal.Settings;

/**
 * Banner backed by LeaderboardLimiter. Constructors without a string pass null as the GUID.
 */
public class DefaultBannerView extends BannerAdView 
{

    public DefaultBannerView(Context context, String s)
    {
        this(context, null, 0, s);
    }

    public DefaultBannerView(Context context)
    {
        this(context, (String)null);
    }

    public DefaultBannerView(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public DefaultBannerView(Context context, AttributeSet attributeset, int i)
    {
        this(context, attributeset, i, null);
    }

    private DefaultBannerView(Context context, AttributeSet attributeset, int i, String s)
    {
        super(context, attributeset, i);
        LeaderboardLimiter abstractbannerplugin;
        abstractbannerplugin = new LeaderboardLimiter(context);
        setBannerAd(abstractbannerplugin);
        // Only the first GUID stored in Settings is kept. A GUID passed to any later view is
        // ignored.
        if(!Settings.isSet(Settings.SettingKey.GUID))
        	Settings.setGuid(s);
        abstractbannerplugin.setParameter("guid", Settings.getGuid());
        // Fetches at construction only when autoload is on; otherwise a caller must fetch.
        if(super.getAutoload())
        	abstractbannerplugin.fetch();
    }
}
