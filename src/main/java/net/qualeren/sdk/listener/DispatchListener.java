/*
 * Callback that receives a dispatcher's result code and answer intent.
 */
package net.qualeren.sdk.listener;

import android.content.Intent;

public interface DispatchListener
{
    void onDispatched(int resultCode, Intent data);
}
