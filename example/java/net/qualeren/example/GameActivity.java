/*
 * Hands the SDK this activity's class as the delegate. Only inside the init callback, and only
 * when it reports success, it sends one invoke and one startActivity through Invoker, each logging
 * the result code and answer it gets back.
 */
package net.qualeren.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aipai.recnow.RecNow;

import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.listener.DispatchListener;

/**
 * The game's part: initializes the SDK and, once the plugin is ready, calls it.
 */
public class GameActivity extends Activity
{
    private static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Invoker.initializeWithApplication(getApplication(), GameActivity.class, new RecNow.OnInitListener()
        {
            public void onInit(boolean success)
            {
                Log.i(TAG, "plugin ready: " + success);
                if (!success)
                    return;
                Invoker.invoke(new Intent("net.qualeren.example.HELLO"), new DispatchListener()
                {
                    public void onDispatched(int resultCode, Intent data)
                    {
                        // getExtras() gives null when the answer carries no extras, and the
                        // concatenation then prints null.
                        Log.i(TAG, "invoke answer " + resultCode + ": " + data.getExtras());
                    }
                });
                // The intent names no component; InvokerTest expects the started intent to target
                // the delegate class handed to the SDK above.
                Invoker.startActivity(new Intent(), new DispatchListener()
                {
                    public void onDispatched(int resultCode, Intent data)
                    {
                        Log.i(TAG, "startActivity answer " + resultCode + ": " + data);
                    }
                });
            }
        });
    }
}
