/*
 * Runs Invoker end to end under Robolectric: loading from manifest meta-data, the failure paths,
 * the deprecated initialize, forwarding of invoke and startActivity to the plugin's dispatcher,
 * and StatsAgent's request. setUp clears Invoker's static instance by reflection so no host
 * survives between tests, and keeps appInfo so tests can edit the meta-data Invoker reads.
 */
package net.qualeren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.aipai.recnow.RecNow;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.qualeren.example.GameActivity;
import net.qualeren.sdk.listener.DispatchListener;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qualeren.sharep.crash.CrashReportConfig;
import qualeren.sharep.stats.StatsAgent;

@RunWith(RobolectricTestRunner.class)
public class InvokerTest
{
    private Application app;
    private ApplicationInfo appInfo;
    /**
     * One-slot array so the anonymous listener can store the answer; it stays null when nothing is
     * dispatched.
     */
    private final Intent[] answer = new Intent[1];
    private final DispatchListener listener = new DispatchListener()
    {
        public void onDispatched(int resultCode, Intent data)
        {
            assertEquals(Activity.RESULT_OK, resultCode);
            answer[0] = data;
        }
    };

    @Before
    public void setUp() throws Exception
    {
        Field instance = Invoker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Edits to this applicationInfo's metaData are what later initialize calls are expected to
        // read.
        appInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    }

    private PluginHost initialize(RecNow.OnInitListener onInit)
    {
        PluginHost host = Invoker.initializeWithApplication(app, GameActivity.class, onInit);
        // Idling runs the load callback that PluginHost posts to the main looper, so the listener
        // has fired before this helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void initializeLoadsPluginAndTellsListener()
    {
        final Boolean[] ready = new Boolean[1];
        PluginHost host = initialize(new RecNow.OnInitListener()
        {
            public void onInit(boolean success)
            {
                ready[0] = success;
            }
        });

        // Besides success, a load is expected to register CrashReportConfig with ACRA and leave
        // debug off.
        assertTrue(ready[0]);
        assertTrue(Invoker.isAvailable());
        assertSame(host, Invoker.getInstance());
        assertTrue(ACRA.getConfig() instanceof CrashReportConfig);
        assertFalse(SdkDebug.isEnabled());
        // A second initialization must return the existing host rather than load again.
        assertSame(host, Invoker.testInitialize(Robolectric.buildActivity(Activity.class).get(), null));
    }

    @Test
    public void invalidSetupGivesNullAndCallsDoNothing()
    {
        // Null arguments, meta-data without gameid, and no meta-data at all each give null instead
        // of a host.
        assertNull(Invoker.initializeWithApplication(null, null));
        appInfo.metaData.remove("gameid");
        assertNull(Invoker.initializeWithApplication(app, null));
        appInfo.metaData = null;
        assertNull(Invoker.initializeWithApplication(app, null));

        // With no host, both calls must stay silent: no answer and no started activity.
        Invoker.invoke(new Intent("hello"), listener);
        Invoker.startActivity(new Intent(), listener);
        assertFalse(Invoker.isAvailable());
        assertNull(answer[0]);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deprecatedInitializeFillsChannelAndActivity()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // String values are expected to reach the plugin converted: gameid as int 42, apk-channel
        // filled in, the activity's class name under game-activity, and debug-enable "true"
        // turning debug on.
        Bundle metaData = new Bundle();
        metaData.putString("gameid", "42");
        metaData.putString("debug-enable", "true");

        assertNotNull(Invoker.initialize(activity, metaData));
        Invoker.invoke(new Intent(), listener);

        assertEquals(42, answer[0].getIntExtra("gameid", 0));
        assertEquals(7, answer[0].getIntExtra("apk-channel", 0));
        assertEquals(Activity.class.getName(), answer[0].getStringExtra("game-activity"));
        assertTrue(SdkDebug.isEnabled());
    }

    @Test
    public void invokeAnswersWithRequestAndMetaData()
    {
        initialize(null);
        // The answer is expected to keep the request's action and carry gameid and apk-channel
        // from the meta-data.
        Invoker.invoke(new Intent("hello"), listener);

        assertEquals("hello", answer[0].getAction());
        assertEquals(1001, answer[0].getIntExtra("gameid", 0));
        assertEquals(7, answer[0].getIntExtra("apk-channel", 0));
    }

    @Test
    public void startActivityStartsDelegateActivity()
    {
        initialize(null);
        Invoker.startActivity(new Intent(), listener);

        // The listener must receive the very intent that was started, addressed to GameActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertSame(started, answer[0]);
    }

    @Test
    public void statsAgentSendsStartToStatsUrl() throws Exception
    {
        final BlockingQueue<String> queries = new ArrayBlockingQueue<>(1);
        // Port 0 picks a free port; the handler records the query and answers 204 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stats", exchange -> {
            queries.offer(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try
        {
            appInfo.metaData.putString("stats-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/stats");
            new StatsAgent().start(app, "1001", "7");
            // The request comes from StatsAgent's own thread, so the queue waits up to ten seconds
            // for it.
            assertEquals("gameid=1001&channel=7&package=net.qualeren.example", queries.poll(10, TimeUnit.SECONDS));
        }
        finally
        {
            // Stopping with no delay runs even when the assertion fails, which frees the port.
            server.stop(0);
        }
    }
}
