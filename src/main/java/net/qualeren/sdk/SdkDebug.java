/*
 * Static debug flag, false until set; PluginHost sets it from the debug-enable meta-data.
 */
package net.qualeren.sdk;

public class SdkDebug
{
    private static boolean enabled = false;

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void setEnabled(boolean enabled)
    {
        SdkDebug.enabled = enabled;
    }
}
