/*
 * Turns the APK at apkPath into a class loader and a Resources object. Each call builds a new
 * instance, and the resources take the host's display metrics and configuration.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

public class PluginLoader
{
    private Context context;
    private String apkPath;
    private String dexDir;
    private ClassLoader parent;

    public PluginLoader(Context context, String apkPath, String dexDir, ClassLoader parent)
    {
        this.context = context;
        this.apkPath = apkPath;
        this.dexDir = dexDir;
        this.parent = parent;
    }

    public ClassLoader getClassLoader()
    {
        // Optimized dex is written to dexDir, no native library path is given, and parent is asked
        // first for every class.
        return new DexClassLoader(this.apkPath, this.dexDir, null, this.parent);
    }

    public Resources getResources()
    {
        try
        {
            AssetManager assets = AssetManager.class.newInstance();
            // addAssetPath is hidden API, so it is reached by reflection; any failure becomes
            // IllegalStateException.
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, this.apkPath);
            Resources host = this.context.getResources();
            return new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("plugin resources not loaded: " + this.apkPath, e);
        }
    }
}
