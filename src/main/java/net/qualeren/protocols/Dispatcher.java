/*
 * Lists everything the host calls on a loaded plugin: PluginHost calls setup once before any
 * startActivity or invoke, and those calls answer through a DispatchListener.
 */
package net.qualeren.protocols;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.qualeren.sdk.listener.DispatchListener;

/**
 * The contract that the plugin's PluginDispatcher implements.
 */
public interface Dispatcher
{
    void setup(Context packageContext, Class<?> delegateClass, Bundle metaData);

    void startActivity(Intent intent, DispatchListener listener);

    void invoke(Intent intent, DispatchListener listener);
}
