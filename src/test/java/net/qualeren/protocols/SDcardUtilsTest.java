/*
 * Checks SDcardUtils.getRealDirPath against Robolectric's external storage root. A path like
 * /game/saves is appended to the root and created as a directory, a blank path gives null, and "/"
 * gives the root itself.
 */
package net.qualeren.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDcardUtilsTest
{
    @Test
    public void getRealDirPathCreatesNestedDirOnSdcard()
    {
        Context context = RuntimeEnvironment.getApplication();
        String path = SDcardUtils.getRealDirPath(context, "/game/saves");

        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/game/saves", path);
        assertTrue(new File(path).isDirectory());
        assertNull(SDcardUtils.getRealDirPath(context, " "));
        // "/" maps to the bare root, with no trailing separator.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), SDcardUtils.getRealDirPath(context, "/"));
    }
}
