/*
 * Static front end that creates and holds a single PluginHost for the process.
 * initializeWithApplication reads SDK meta-data from the Application, while the deprecated
 * initialize overloads take a caller-supplied Bundle and fill in channel and activity entries.
 * Both paths set up ACRA crash reporting and then go through _initialize, which builds the host
 * only once. The Application, Bundle and listener are kept in static fields so the host's load
 * callback can pass them to SharePlus.setup. startActivity and invoke forward to the host only
 * after isAvailable confirms it is ready.
 */
package net.qualeren.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import qualeren.sharep.crash.CrashReportConfig;
import org.acra.ACRA;
import qualeren.sharep.stats.StatsAgent;

import com.aipai.recnow.RecNow;

import java.util.Set;

import net.qualeren.sdk.listener.DispatchListener;
import net.qualeren.sdk.shareplus.SharePlus;
import net.qualeren.sdk.shareplus.util.MetaDataUtils;

public class Invoker extends PluginHost {
    private static final String TAG = Invoker.class.getName();

    /**
     * Shared singleton, null until _initialize succeeds. Once it is set, later initialize calls
     * return it unchanged and ignore their arguments.
     */
    private static PluginHost instance = null;

    /**
     * These three statics are read by the load callback built in _initialize; they are written
     * only on the call that creates the host.
     */
    private static Application mApplication;
    private static Bundle mBundle;
    private static RecNow.OnInitListener mListener;

    protected Invoker(Context context, Class<?> delegateClass, Bundle metaData)
    {
        super(context,delegateClass,metaData, null);
    }

    public static PluginHost getInstance()
    {
        return instance;
    }

    public static PluginHost initializeWithApplication(Application application, Class<?> delegateClass)
    {
        Log.d(TAG, "initialize width Application instance");
        return initializeWithApplication(application, delegateClass, null);
    }

    /**
     * Returns null when the application is null, when no SDK meta-data is found, or when
     * MetaDataUtils.isValid rejects it. ACRA is set up before those checks, so crash reporting
     * starts even when initialization fails.
     */
    public static PluginHost initializeWithApplication(Application application, Class<?> delegateClass, RecNow.OnInitListener listener)
    {
        if (null == application)
        {
            return null;
        }

        _initACRA(application);

        Bundle metaData = MetaDataUtils.getMetaData(application);
        if (null == metaData)
        {
            Log.e(TAG, "not specify demo-sdk meta-data, please reference demo-sdk document");
            return null;
        }
        if (false == MetaDataUtils.isValid(metaData))
        {
            return null;
        }

        return _initialize(application, delegateClass, metaData, listener);
    }

    @Deprecated
    public static PluginHost initialize(Context context, Bundle metaData)
    {
        Log.d(TAG, "initialize width Context instance");
        return initialize(context, null,metaData, null);
    }

    @Deprecated
    public static PluginHost initialize(Context context, Class<?> delegateClass, Bundle metaData)
    {
        Log.d(TAG, "initialize width Context instance");
        return initialize(context, delegateClass,metaData, null);
    }

    @Deprecated
    public static PluginHost initialize(Context context, Class<?> delegateClass, Bundle metaData, RecNow.OnInitListener listener)
    {
        _initACRA(context);

        // Fills "apk-channel" from the manifest meta-data entry AIPAISDK_CHANNEL when the caller
        // left it out. A missing meta-data bundle or a failed lookup leaves the value at 0.
        Set<String> keys = metaData.keySet();
        if (!(keys.contains("apk-channel")))
        {
            int channel = 0;
            try
            {
                Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (bundle != null)
                    channel = bundle.getInt("AIPAISDK_CHANNEL");
            }
            catch (Exception e)
            {
                if (SdkDebug.isEnabled())
                    e.printStackTrace();
            }
            metaData.putInt("apk-channel", channel);
        }
        // An Activity passed as context supplies its own class name as "game-activity", unless the
        // caller already set one.
        if ((!(keys.contains("game-activity"))) && 
                (context instanceof Activity))
        {
            metaData.putString("game-activity", context.getClass().getName());
        }
        return _initialize(context, delegateClass, metaData, listener);
    }

    private static void _initACRA(Context context)
    {
        // Runs only while no singleton exists, so repeated initialize calls do not call ACRA.init
        // again. The Application is taken from the Activity, from the context itself, or from its
        // application context, in that order.
        if (null == instance) {
            CrashReportConfig config = new CrashReportConfig();
            Application app = null;
            if (context instanceof Activity)
            {
                app = ((Activity) context).getApplication();
            }
            else if (context instanceof Application)
            {
                app = ((Application) context);
            }
            else
            {
                app = (Application) context.getApplicationContext();
            }
            ACRA.init(app, config);
        }
    }

    private static PluginHost _initialize(Context context, Class<?> delegateClass, Bundle metaData, RecNow.OnInitListener listener)
    {
        Log.d(TAG, "initialize begin");

        // Devices below API level GINGERBREAD get null and no host.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            Log.e(TAG, "android version: " + Build.VERSION.SDK_INT
                    + " not supported");
            return null;
        }

        if (instance == null)
        {
            Application app = null;
            if (context instanceof Activity)
            {
                app = ((Activity) context).getApplication();
            }
            else if (context instanceof Application)
            {
                app = ((Application) context);
            }
            else
            {
                app = (Application) context.getApplicationContext();
            }

            // Defaults are filled before normalizing, and both happen before the bundle is logged
            // and read for debug-enable, gameid and apk-channel.
            MetaDataUtils.fillDefaults(metaData);

            MetaDataUtils.normalize(metaData);

            Log.d(TAG, "bundle=" + metaData.toString());

            boolean debug_mode = metaData.getBoolean("debug-enable");
            // Statistics start only when debug mode is off. The integer gameid and apk-channel are
            // passed as strings, so a missing key reads as 0 and is sent as "0".
            if (!(debug_mode))
            {
                String gameID = String.valueOf(metaData.getInt("gameid"));
                String apkChannel = String.valueOf(metaData.getInt("apk-channel"));
                new StatsAgent().start(context, gameID, apkChannel);
            }

            Invoker.mApplication = app;
            Invoker.mBundle = metaData;
            Invoker.mListener = listener;

            // The host is built on the Application, not on the passed context. Its load callback
            // runs SharePlus.setup with the stored statics, whatever stage value it receives.
            instance = new PluginHost(app, delegateClass, metaData, new PluginHost.LoadListener()
            {
                public void onLoaded(int stage)
                {

                    SharePlus.setup(Invoker.mApplication, Invoker.mBundle, Invoker.mListener);
                }
            }
            );
        }

        Log.d(TAG, "initialize end");

        return instance;
    }

    @Deprecated
    public static void terminate()
    {
    }

    @Deprecated
    public static void attachActivity(Activity activity)
    {
    }

    @Deprecated
    public static void detachActivity()
    {
    }

    public static boolean isAvailable()
    {
        // Ready only when the host exists and exposes both a dispatcher and a package context.
        // Otherwise startActivity and invoke do nothing and report no error.
        return ((instance != null) && (instance.getDispatcher() != null)
                && (instance.getPackageContext() != null));
    }

    public static void startActivity(Intent intent, DispatchListener listener)
    {
        if (isAvailable())
            instance.startActivityImpl(intent, listener);
    }

    public static void invoke(Intent intent, DispatchListener listener)
    {
        if (isAvailable())
            instance.invokeImpl(intent, listener);
    }

    /**
     * Goes through the Application-based path, so the Activity is not recorded as "game-activity".
     */
    public static PluginHost testInitialize(Activity activity, Class<?> delegateClass){
        return initializeWithApplication(activity.getApplication(), delegateClass);
    }
}
