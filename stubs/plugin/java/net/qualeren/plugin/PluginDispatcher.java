/*
 * Stand-in for the plugin's dispatcher (the real plugin is not part of this project).
 * A DexClassLoader can't run dex on the JVM, so this class is compiled onto the test
 * class path and reached through the plugin class loader's parent.
 */
package net.qualeren.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.qualeren.protocols.Dispatcher;
import net.qualeren.sdk.listener.DispatchListener;

public class PluginDispatcher implements Dispatcher
{
    private Context packageContext;
    private Class<?> delegateClass;
    private Bundle metaData;

    public void setup(Context packageContext, Class<?> delegateClass, Bundle metaData)
    {
        this.packageContext = packageContext;
        this.delegateClass = delegateClass;
        this.metaData = metaData;
    }

    public void startActivity(Intent intent, DispatchListener listener)
    {
        if (this.delegateClass != null)
            intent.setClass(this.packageContext, this.delegateClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.packageContext.startActivity(intent);
        if (listener != null)
            listener.onDispatched(Activity.RESULT_OK, intent);
    }

    public void invoke(Intent intent, DispatchListener listener)
    {
        Intent answer = new Intent(intent);
        answer.putExtras(this.metaData);
        if (listener != null)
            listener.onDispatched(Activity.RESULT_OK, answer);
    }
}
