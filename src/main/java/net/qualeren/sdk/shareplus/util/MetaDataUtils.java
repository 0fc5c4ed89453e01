/*
 * Reads the app's manifest meta-data and prepares it for the SDK. gameid must be present,
 * apk-channel gets a default, and string values become the int and boolean types read later.
 */
package net.qualeren.sdk.shareplus.util;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaDataUtils
{
    private static final String TAG = MetaDataUtils.class.getName();

    public static Bundle getMetaData(Application application)
    {
        try
        {
            // metaData is null when the manifest declares none.
            return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "package not found: " + application.getPackageName());
            return null;
        }
    }

    public static boolean isValid(Bundle metaData)
    {
        if (!metaData.containsKey("gameid"))
        {
            Log.e(TAG, "meta-data gameid is missing");
            return false;
        }
        return true;
    }

    public static void fillDefaults(Bundle metaData)
    {
        // Falls back to the int under AIPAISDK_CHANNEL, which Bundle.getInt turns into 0 when that
        // key is absent or not an int.
        if (!metaData.containsKey("apk-channel"))
            metaData.putInt("apk-channel", metaData.getInt("AIPAISDK_CHANNEL"));
    }

    public static void normalize(Bundle metaData)
    {
        toInt(metaData, "gameid");
        toInt(metaData, "apk-channel");
        Object debug = metaData.get("debug-enable");
        // Any string other than "true", in any letter case, becomes false.
        if (debug instanceof String)
            metaData.putBoolean("debug-enable", Boolean.parseBoolean((String) debug));
    }

    private static void toInt(Bundle metaData, String key)
    {
        Object value = metaData.get(key);
        // Whitespace is trimmed, so " 42 " becomes 42. A non-number throws NumberFormatException,
        // and non-string values are left as they are.
        if (value instanceof String)
            metaData.putInt(key, Integer.parseInt(((String) value).trim()));
    }
}
