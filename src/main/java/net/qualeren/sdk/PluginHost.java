/*
 * Loads the plugin synchronously in the constructor: PluginInstaller prepares the files and
 * restores the APK from assets when it is not a valid APK, then the dispatcher is created by
 * reflection and set up. Any exception leaves dispatcher and packageContext null with
 * STAGE_FAILED. Either way the installer's onReady runs and the listener gets the stage on the
 * main looper.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.qualeren.protocols.Dispatcher;
import net.qualeren.sdk.listener.DispatchListener;

public class PluginHost
{
    private static final String TAG = PluginHost.class.getName();

    public static final int STAGE_FAILED = 0;
    public static final int STAGE_LOADED = 1;

    public interface LoadListener
    {
        void onLoaded(int stage);
    }

    private Dispatcher dispatcher;
    private Context packageContext;

    public PluginHost(Context context, Class<?> delegateClass, Bundle metaData, final LoadListener listener)
    {
        // metaData must not be null; an absent debug-enable key reads as false.
        SdkDebug.setEnabled(metaData.getBoolean("debug-enable"));

        int stage = STAGE_FAILED;
        PluginInstaller installer = new PluginInstaller(context, PluginHost.class.getClassLoader());
        try
        {
            installer.prepare();
            if (!installer.hasValidApk())
                installer.copyAssetToApk();
            PluginPackage plugin = installer.loadPlugin();
            // By convention, package p gives class p.PluginDispatcher, which needs a public
            // no-argument constructor for newInstance.
            String className = plugin.getPackageInfo().packageName + ".PluginDispatcher";
            Dispatcher pluginDispatcher = (Dispatcher) plugin.getClassLoader().loadClass(className).newInstance();
            pluginDispatcher.setup(plugin.getPackageContext(), delegateClass, metaData);
            this.dispatcher = pluginDispatcher;
            this.packageContext = plugin.getPackageContext();
            stage = STAGE_LOADED;
        }
        catch (Exception e)
        {
            Log.e(TAG, "plugin not loaded", e);
        }
        installer.onReady();

        if (listener != null)
        {
            final int loadedStage = stage;
            // Posted rather than called directly, so the listener always runs on the main thread
            // after the constructor has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    listener.onLoaded(loadedStage);
                }
            });
        }
    }

    public Dispatcher getDispatcher()
    {
        return this.dispatcher;
    }

    public Context getPackageContext()
    {
        return this.packageContext;
    }

    public void startActivityImpl(Intent intent, DispatchListener listener)
    {
        // Only valid after STAGE_LOADED; after a failed load dispatcher is null and this call
        // throws NullPointerException.
        this.dispatcher.startActivity(intent, listener);
    }

    public void invokeImpl(Intent intent, DispatchListener listener)
    {
        this.dispatcher.invoke(intent, listener);
    }
}
