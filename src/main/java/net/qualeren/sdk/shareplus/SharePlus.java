/*
 * Loads nothing itself: it only passes Invoker.isAvailable() to the listener, if one is given.
 */
package net.qualeren.sdk.shareplus;

import android.app.Application;
import android.os.Bundle;

import com.aipai.recnow.RecNow;

import net.qualeren.sdk.Invoker;

public class SharePlus
{
    public static void setup(Application application, Bundle metaData, RecNow.OnInitListener listener)
    {
        if (listener != null)
            listener.onInit(Invoker.isAvailable());
    }
}
