/*
 * Every name derives from one base: for example, ext ".apk" gives shareplus.apk for the asset and
 * installed copy, and shareplus/shareplus.apk for the local copy.
 */
package net.qualeren.sdk;

public class PluginNames
{
    private static final String NAME = "shareplus";

    public static String assetName(String ext)
    {
        return NAME + ext;
    }

    public static String localName(String ext)
    {
        return NAME + "/" + NAME + ext;
    }

    public static String installedName(String ext)
    {
        return NAME + ext;
    }

    public static String dexDirName()
    {
        return "dex";
    }
}
