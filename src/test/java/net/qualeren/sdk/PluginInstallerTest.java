/*
 * Runs PluginInstaller against the app's real directories. The bundled APK and JSON are extracted
 * under shareplus/ in the files dir and the APK is installed into the private plugin dir; then
 * versioned updates, newer assets, unreadable JSON and the APK helpers are checked.
 * preparedInstaller builds a new installer each time and runs prepare against whatever files
 * earlier calls left.
 */
package net.qualeren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginInstallerTest
{
    private Application app;
    private File localApk;
    private File localJson;
    private File updateJson;
    private File installedApk;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The paths follow PluginNames: localName under the files dir, and installedName under
        // getDir("plugin") with private mode 0.
        localApk = new File(app.getFilesDir(), "shareplus/shareplus.apk");
        localJson = new File(app.getFilesDir(), "shareplus/shareplus.json");
        updateJson = new File(app.getFilesDir(), "shareplus/shareplus.update.json");
        installedApk = new File(app.getDir("plugin", 0), "shareplus.apk");
    }

    private PluginInstaller preparedInstaller()
    {
        PluginInstaller installer = new PluginInstaller(app, getClass().getClassLoader());
        installer.prepare();
        return installer;
    }

    @Test
    public void prepareExtractsAndInstallsOnce() throws Exception
    {
        // The first prepare copies and installs. The extracted JSON has versionCode 1, and the
        // equal length is the check that the installed APK matches the local one.
        assertTrue(preparedInstaller().isApkCopied());
        assertTrue(localApk.exists());
        assertEquals(1, FileUtil.readJson(localJson.getPath()).getInt("versionCode"));
        assertEquals(localApk.length(), installedApk.length());

        // With nothing newer, a second prepare copies nothing.
        assertFalse(preparedInstaller().isApkCopied());
    }

    @Test
    public void updateJsonWithHigherVersionIsMergedAndInstalled() throws Exception
    {
        preparedInstaller();
        // versionCode 2 beats the local 1, so the update is merged; the stale installed file shows
        // that the APK is copied again.
        FileUtil.writeString("{\"versionCode\":2,\"versionName\":\"2.0\",\"md5\":\"abc\"}", updateJson.getPath());
        FileUtil.writeString("stale", installedApk.getPath());

        assertTrue(preparedInstaller().isApkCopied());
        JSONObject json = FileUtil.readJson(localJson.getPath());
        assertEquals(2, json.getInt("versionCode"));
        assertEquals("2.0", json.getString("versionName"));
        assertEquals("abc", json.getString("md5"));
        assertEquals(localApk.length(), installedApk.length());
    }

    @Test
    public void newerAssetsReplaceLocalCopy() throws Exception
    {
        preparedInstaller();
        long assetLength = localApk.length();
        // The local copy is downgraded to versionCode 0 with bogus APK bytes, so the bundled
        // assets at versionCode 1 count as newer.
        FileUtil.writeString("{\"versionCode\":0,\"versionName\":\"0.1\",\"md5\":\"\"}", localJson.getPath());
        FileUtil.writeString("old", localApk.getPath());

        assertTrue(preparedInstaller().isApkCopied());
        // The installed APK takes the asset's length rather than the three bytes of "old".
        assertEquals(assetLength, installedApk.length());
        // After one more prepare, the local JSON is expected back at versionCode 1 and the local
        // APK at the asset's length.
        preparedInstaller();
        assertEquals(1, FileUtil.readJson(localJson.getPath()).getInt("versionCode"));
        assertEquals(assetLength, localApk.length());
    }

    @Test
    public void prepareDeletesInvalidJson()
    {
        preparedInstaller();
        // Both JSON files become unparseable; prepare must delete them and still install the APK.
        FileUtil.writeString("not json", localJson.getPath());
        FileUtil.writeString("{broken", updateJson.getPath());

        assertTrue(preparedInstaller().isApkCopied());
        assertFalse(localJson.exists());
        assertFalse(updateJson.exists());
    }

    @Test
    public void installIfNewerAndHasValidApkFollowTheInstalledApk()
    {
        PluginInstaller installer = new PluginInstaller(app, getClass().getClassLoader());
        assertFalse(installer.hasValidApk());
        // With nothing installed, installIfNewer returns true; right after copyApk it returns
        // false.
        assertTrue(installer.installIfNewer());

        installer.copyApk();
        assertTrue(installer.hasValidApk());
        assertFalse(installer.installIfNewer());

        // Text in place of the APK fails the archive parse, and copyAssetToApk restores a valid
        // file.
        FileUtil.writeString("broken", installedApk.getPath());
        assertFalse(installer.hasValidApk());
        installer.copyAssetToApk();
        assertTrue(installer.hasValidApk());
    }

    @Test
    public void getDexTimeReadsClassesDexEntry() throws Exception
    {
        File withDex = new File(app.getFilesDir(), "with.zip");
        File withoutDex = new File(app.getFilesDir(), "without.zip");
        long time = 1577836800000L;
        writeZip(withDex, "classes.dex", time);
        writeZip(withoutDex, "other.txt", time);

        PluginInstaller installer = new PluginInstaller(app, getClass().getClassLoader());
        // getDexTime gives the classes.dex entry's time, and 0 when that entry is absent or the
        // file does not exist.
        assertEquals(time, installer.getDexTime(withDex.getPath()));
        assertEquals(0L, installer.getDexTime(withoutDex.getPath()));
        assertEquals(0L, installer.getDexTime(new File(app.getFilesDir(), "missing.zip").getPath()));
    }

    private static void writeZip(File file, String entryName, long time) throws Exception
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            ZipEntry entry = new ZipEntry(entryName);
            entry.setTime(time);
            zip.putNextEntry(entry);
            // One byte is written so the entry has content; only its name and time matter here.
            zip.write(1);
            zip.closeEntry();
        }
    }

    @Test
    public void loadPluginReachesDispatcherAndResources() throws Exception
    {
        PluginPackage plugin = preparedInstaller().loadPlugin();

        assertEquals("net.qualeren.plugin", plugin.getPackageInfo().packageName);
        assertEquals("net.qualeren.plugin.PluginDispatcher",
                plugin.getClassLoader().loadClass("net.qualeren.plugin.PluginDispatcher").getName());
        XmlResourceParser manifest = plugin.getPackageContext().getAssets().openXmlResourceParser("AndroidManifest.xml");
        // Two next() calls are expected to reach the root manifest element, whose package
        // attribute names the plugin, showing that the assets come from the plugin APK.
        manifest.next();
        manifest.next();
        assertEquals("net.qualeren.plugin", manifest.getAttributeValue(null, "package"));
    }
}
