/*
 * Holds a loaded plugin's package info and class loader, and wraps the host context so code given
 * packageContext sees the plugin's resources, assets and class loader. setup must run first; until
 * then every getter returns null.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

public class PluginPackage
{
    private PackageInfo packageInfo;
    private ClassLoader classLoader;
    private Context packageContext;

    public void setup(Context context, PackageInfo packageInfo, final Resources resources, final ClassLoader classLoader)
    {
        this.packageInfo = packageInfo;
        this.classLoader = classLoader;
        // Only these three methods are overridden, so everything else, such as startActivity or
        // getFilesDir, still goes to the host context.
        this.packageContext = new ContextWrapper(context)
        {
            @Override
            public Resources getResources()
            {
                return resources;
            }

            @Override
            public AssetManager getAssets()
            {
                return resources.getAssets();
            }

            @Override
            public ClassLoader getClassLoader()
            {
                return classLoader;
            }
        };
    }

    public PackageInfo getPackageInfo()
    {
        return this.packageInfo;
    }

    public ClassLoader getClassLoader()
    {
        return this.classLoader;
    }

    public Context getPackageContext()
    {
        return this.packageContext;
    }
}
