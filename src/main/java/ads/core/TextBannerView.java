/*
 * Banner view that installs a RectangleLimiter as its banner ad. Constructors all end in the
 * private one, which stores the guid globally only when none is set yet. The ad always receives
 * the global guid and is fetched at once if autoload is enabled.
 */
package ads.core;

import android.content.Context;
import android.util.AttributeSet;

import ad.banner.BannerAdView;
import ad.banner.RectangleLimiter;
import sdk.ads.api.internal.Settings;

public final class TextBannerView extends BannerAdView 
{

    public TextBannerView(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public TextBannerView(Context context)
    {
        this(context, (String)null);
    }

    public TextBannerView(Context context, AttributeSet attributeset, int defStyle)
    {
        this(context, attributeset, defStyle, null);
    }

    private TextBannerView(Context context, AttributeSet attributeset, int defStyle, String guid)
    {
        super(context, attributeset, defStyle);
        RectangleLimiter bannerAd = new RectangleLimiter(context);
        setBannerAd(bannerAd);
        if(!Settings.isSet(Settings.SettingKey.GUID))
        	Settings.setGuid(guid);
        bannerAd.setParameter("guid", Settings.getGuid());
        if(super.getAutoload())
        	bannerAd.fetch();
    }

    public TextBannerView(Context context, String guid)
    {
        this(context, null, 0, guid);
    }

}
