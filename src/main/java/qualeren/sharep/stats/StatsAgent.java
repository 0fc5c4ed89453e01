/*
 * Appends gameid, channel and package as query parameters to stats-url and requests that URL once
 * on a new thread named StatsAgent, logging the response code or the failure.
 */
package qualeren.sharep.stats;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import net.qualeren.sdk.shareplus.util.MetaDataUtils;

/**
 * Reports a game start to the server named by the meta-data "stats-url".
 */
public class StatsAgent
{
    private static final String TAG = StatsAgent.class.getName();

    public void start(Context context, String gameID, String channel)
    {
        // The application context must be an Application. Missing meta-data or no stats-url turns
        // stats off with only a debug log.
        Bundle metaData = MetaDataUtils.getMetaData((Application) context.getApplicationContext());
        String statsUrl = (metaData == null) ? null : metaData.getString("stats-url");
        if (statsUrl == null)
        {
            Log.d(TAG, "stats are off: no stats-url");
            return;
        }
        // Uri.Builder encodes each value and keeps this order, giving for example
        // gameid=1001&channel=7&package=net.qualeren.example, as InvokerTest expects.
        final String url = Uri.parse(statsUrl).buildUpon()
                .appendQueryParameter("gameid", gameID)
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("package", context.getPackageName())
                .build().toString();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode is what sends the request; the response body is never read.
                    Log.d(TAG, "stats sent, answer: " + connection.getResponseCode());
                    connection.disconnect();
                }
                catch (Throwable e)
                {
                    // Throwable is caught so no failure escapes the thread; nothing is retried.
                    Log.e(TAG, "stats not sent: " + e);
                }
            }
        }, "StatsAgent").start();
    }
}
