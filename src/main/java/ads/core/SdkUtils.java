/*
 * Static helpers that delegate to DeviceInfo2 for a SHA-1 hashed Android id and the location, and
 * report a version string kept here separately from SdkInfo.
 */
package ads.core;

import android.content.Context;
import android.location.Location;

import ad.banner.DeviceInfo2;

public class SdkUtils 
{
	private static final String VERSION_NAME = "2.4.2";

    public static String getHashedAndroidId(Context context)
    {
        return DeviceInfo2.getInstance(context).getHashedAndroidId("SHA-1");
    }
    
    public static String getVersion()
    {
        return VERSION_NAME;
    }
    
    public static void setLocation(Location location)
    {
    	DeviceInfo2.setLocation(location);
    }
}
