/*
 * Banner view that installs a LeaderboardLimiter as its banner ad. Every constructor leads to the
 * private one; the guid is stored globally only if none is set yet, so the first one wins. The ad
 * always receives the global guid, and it is fetched at once when autoload is on.
 */
package ads.core;

import android.content.Context;
import android.util.AttributeSet;

import ad.banner.BannerAdView;
import ad.banner.LeaderboardLimiter;
import sdk.ads.api.internal.Settings;

public class DefaultBannerView extends BannerAdView 
{

    public DefaultBannerView(Context context, String guid)
    {
        this(context, null, 0, guid);
    }

    public DefaultBannerView(Context context)
    {
        this(context, (String)null);
    }

    public DefaultBannerView(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public DefaultBannerView(Context context, AttributeSet attributeset, int defStyle)
    {
        this(context, attributeset, defStyle, null);
    }

    private DefaultBannerView(Context context, AttributeSet attributeset, int defStyle, String guid)
    {
        super(context, attributeset, defStyle);
        LeaderboardLimiter bannerAd = new LeaderboardLimiter(context);
        setBannerAd(bannerAd);
        if(!Settings.isSet(Settings.SettingKey.GUID))
        	Settings.setGuid(guid);
        bannerAd.setParameter("guid", Settings.getGuid());
        if(super.getAutoload())
        	bannerAd.fetch();
    }
}
