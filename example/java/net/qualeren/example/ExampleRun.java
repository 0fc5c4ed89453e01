/*
 * Sends Robolectric's log to standard output, creates and resumes GameActivity, then idles the
 * main looper so callbacks the SDK posted there run before the started activity, if any, is
 * printed.
 */
package net.qualeren.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric and prints its log (not a test: it asserts nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    @Test
    public void run()
    {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started activity: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
