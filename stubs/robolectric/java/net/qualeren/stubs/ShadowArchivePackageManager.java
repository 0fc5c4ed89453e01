/*
 * Stand-in for the device's APK parser: Robolectric can't verify APK signatures and
 * returns null when GET_SIGNATURES is asked for, so that flag is dropped here and the
 * archive itself is still read.
 */
package net.qualeren.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager
{
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags)
    {
        // Android returns signatures for GET_SIGNATURES; this stub clears that flag, so none come
        // back.
        return super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
    }
}
