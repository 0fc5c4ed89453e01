/*
 * Manages the plugin APK through three copies. The host app bundles an asset zip and JSON, a local
 * APK and JSON live under the data path, and an installed APK plus a dex directory live under
 * internal storage. prepare creates the dex directory, seeds and cleans the local copies through
 * extractAndClean, and copies the local APK (or the asset) into the installed slot when
 * needsUpdate says so. installIfNewer and isNewerVersion compare versionCode values that
 * PackageManager reads from archive files. loadPlugin then turns the installed APK into a
 * PluginPackage through a PluginLoader.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInstaller
{
    private static final String logTag = PluginInstaller.class.getName();

    private Context context;
    private ClassLoader classLoader;
    /**
     * Set to true only after copyApk or copyAssetToApk finishes without an IOException; this class
     * never resets it.
     */
    private boolean apkCopied = false;

    public PluginInstaller(Context context, ClassLoader classLoader)
    {
        this.context = context;
        this.classLoader = classLoader;
    }

    /**
     * Protected factory hook used by buildPlugin, so a subclass can supply a different
     * PluginLoader.
     */
    protected PluginLoader createLoader(Context context, String apkPath, String dexDir, ClassLoader classLoader)
    {
        return new PluginLoader(context, apkPath, dexDir, classLoader);
    }

    public void prepare()
    {
        // The dex directory is created here because loadPlugin later hands this same path to the
        // loader.
        String dexDirPath = FileUtil.getInternalPath(this.context, PluginNames.dexDirName(), 0);
        if (!(FileUtil.exists(dexDirPath)))
        {
            Log.d(logTag, "mkdirs: " + dexDirPath);
            new File(dexDirPath).mkdirs();
        }

        extractAndClean();

        // Runs after extractAndClean so that needsUpdate sees the seeded and cleaned JSON files.
        if (needsUpdate())
            copyApk();
    }

    private void extractAndClean()
    {
        String jsonPath = FileUtil.getDataPath(this.context, PluginNames.localName(".json"));

        String updateJsonPath = FileUtil.getDataPath(this.context, PluginNames.localName(".update.json"));

        String localApkPath = FileUtil.getDataPath(this.context, PluginNames.localName(".apk"));
        File localApkFile = new File(localApkPath);
        File localApkDir = localApkFile.getParentFile();
        // The parent directory is created first so the FileOutputStream for the local APK can be
        // opened.
        if (!(localApkDir.exists()))
        {
            Log.d(logTag, "mkdirs: " + localApkDir.toString());
            localApkDir.mkdirs();
        }

        AssetManager am = this.context.getAssets();
        // The asset zip seeds the local APK only when no local copy exists, so an existing local
        // APK is kept.
        if ((!(FileUtil.exists(localApkPath))) &&
                (FileUtil.assetExists(am, PluginNames.assetName(".zip"))))
        {
            try
            {
                FileUtil.copy(this.context.getAssets().open(PluginNames.assetName(".zip")), new FileOutputStream(new File(localApkPath)));
            }
            catch (FileNotFoundException e)
            {
                if (SdkDebug.isEnabled())
                    e.printStackTrace();
            }
            catch (IOException e)
            {
                if (SdkDebug.isEnabled())
                    e.printStackTrace();
            }
        }

        // The JSON is seeded the same way. A missing asset leaves the file absent, and the
        // exception is printed only in debug mode.
        if (!(FileUtil.exists(jsonPath)))
        {
            try
            {
                Log.d(logTag, "extract file: " + jsonPath);
                FileUtil.copy(this.context.getAssets().open(PluginNames.assetName(".json")), new FileOutputStream(new File(jsonPath)));
            }
            catch (FileNotFoundException e)
            {
                if (SdkDebug.isEnabled())
                    e.printStackTrace();
            }
            catch (IOException e)
            {
                if (SdkDebug.isEnabled())
                    e.printStackTrace();
            }
        }

        // Any file that readJson cannot turn into an object is deleted, so later steps treat it as
        // absent.
        if (FileUtil.readJson(jsonPath) == null)
        {
            Log.d(logTag, "delete invalide file: " + jsonPath);
            FileUtil.deleteFile(this.context, jsonPath);
        }

        if (FileUtil.readJson(updateJsonPath) == null)
        {
            Log.d(logTag, "delete invalide file: " + updateJsonPath);
            FileUtil.deleteFile(this.context, updateJsonPath);
        }

        // An invalid local APK is deleted only when there is no asset zip. With the asset present,
        // the file is kept.
        if ((!(FileUtil.assetExists(am, PluginNames.assetName(".zip")))) &&
                (localApkFile.exists()) && (!(FileUtil.isValidApk(this.context, localApkPath))))
        {
            localApkFile.delete();
        }
    }

    public void onReady()
    {
    }

    /**
     * Returns the time of the classes.dex entry inside the archive, scanning entries in order. A
     * missing file, no such entry, or a read error all give 0.
     */
    public long getDexTime(String dexPath)
    {
        if (!(FileUtil.exists(dexPath))) {
            return 0L;
        }

        ZipInputStream zipInputStream = null;
        try
        {
            zipInputStream = new ZipInputStream(new FileInputStream(new File(dexPath)));
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                if (zipEntry.getName().equals("classes.dex")) {
                    return zipEntry.getTime();
                }
                zipInputStream.closeEntry();
            }
            return 0L;
        }
        catch (IOException e)
        {
            if (SdkDebug.isEnabled())
                e.printStackTrace();
            return 0L;
        }
        finally
        {
            if (zipInputStream != null)
            {
                try
                {
                    zipInputStream.close();
                }
                catch (IOException e)
                {
                    if (SdkDebug.isEnabled())
                        e.printStackTrace();
                }
            }
        }
    }

    public boolean needsUpdate()
    {
        String installedApkPath = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        // A missing installed APK means an update is needed at once, before any JSON is read.
        if (!(FileUtil.exists(installedApkPath)))
        {
            Log.d(logTag, installedApkPath + " not exists");
            return true;
        }
        try
        {
            JSONObject jsonFromAssets = FileUtil.parseJson(this.context.getAssets().open(PluginNames.assetName(".json")));
            String installedJsonPath = FileUtil.getDataPath(this.context, PluginNames.localName(".json"));
            JSONObject jsonInstalled = FileUtil.readJson(installedJsonPath);

            if (jsonInstalled == null)
            {
                return true;
            }

            // When the asset JSON is newer than the local JSON, both local files are deleted and
            // true is returned. Example: asset versionCode 5 against local 3 deletes them, so
            // copyApk finds no local APK and copies the asset zip instead.
            if (jsonFromAssets != null)
            {
                int assetsVersionCode = jsonFromAssets.getInt("versionCode");
                int localVersionCode = jsonInstalled.getInt("versionCode");
                if (assetsVersionCode > localVersionCode)
                {
                    Log.d(logTag, "coverage install from version:" + assetsVersionCode + " to version:" + localVersionCode);
                    new File(installedJsonPath).delete();
                    String localApk = FileUtil.getDataPath(this.context, PluginNames.localName(".apk"));
                    new File(localApk).delete();
                    return true;
                }
            }
        }
        catch (JSONException e)
        {
            if (SdkDebug.isEnabled()) {
                e.printStackTrace();
            }
        }
        catch (IOException ignored)
        {

        }

        boolean bRet = false;
        try
        {
            String localJsonPath = FileUtil.getDataPath(this.context, PluginNames.localName(".json"));
            String updateJsonPath = FileUtil.getDataPath(this.context, PluginNames.localName(".update.json"));

            JSONObject jsonLocal = FileUtil.readJson(localJsonPath);
            JSONObject jsonUpdate = FileUtil.readJson(updateJsonPath);
            // Second check, against the update JSON. No local JSON gives true, and no update JSON
            // gives false. Otherwise a higher update versionCode is merged into the local JSON
            // with its md5 and versionName and saved. Example: local 3 and update 4 rewrites local
            // to 4 and returns true.
            if (jsonLocal == null)
            {
                bRet = true;
            }
            else if (jsonUpdate == null)
            {
                bRet = false;
            }
            else
            {
                int localVersionCode = jsonLocal.getInt("versionCode");
                int updateVersionCode = jsonUpdate.getInt("versionCode");

                Log.d(logTag, "version1: " + localVersionCode + ", version2:" + updateVersionCode);

                if (localVersionCode < updateVersionCode)
                {
                    String md5 = jsonUpdate.getString("md5");
                    jsonLocal.put("versionCode", updateVersionCode);
                    jsonLocal.put("md5", md5);
                    jsonLocal.put("versionName", jsonUpdate.getString("versionName"));
                    FileUtil.writeString(jsonLocal.toString(), localJsonPath);
                    bRet = true;
                }
            }
        }
        catch (JSONException e)
        {
            if (SdkDebug.isEnabled()) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    /**
     * Stages the asset zip as localApkPath + ".in" and copies it over the local APK when its
     * versionCode is higher. It then reports whether the local APK now beats the installed one.
     * Copy failures are swallowed, and the final comparison still runs.
     */
    public boolean installIfNewer()
    {
        PackageManager pm = this.context.getPackageManager();
        int flags = PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS;

        String localApkPath = FileUtil.getDataPath(this.context, PluginNames.localName(".apk"));
        Log.d(logTag, "localApkPath:" + localApkPath);

        String apkName = PluginNames.assetName(".zip");
        try
        {
            Log.d(logTag, "mkdirs: " + localApkPath);
            new File(localApkPath).getParentFile().mkdirs();

            String newApkPath = localApkPath + ".in";
            Log.d(logTag, "start copy assert " + apkName + " to " + newApkPath);
            FileUtil.copy(this.context.getAssets().open(apkName), new FileOutputStream(new File(newApkPath)));
            Log.d(logTag, "end   copy assert " + apkName + " to " + newApkPath);

            if (isNewerVersion(pm, flags, newApkPath, localApkPath))
            {
                Log.d(logTag, "start copy " + newApkPath + " to " + localApkPath);
                FileUtil.copy(new FileInputStream(new File(newApkPath)), new FileOutputStream(new File(localApkPath)));
                Log.d(logTag, "end   copy " + newApkPath + " to " + localApkPath);

                new File(newApkPath).delete();
            }
        }
        catch (FileNotFoundException e)
        {
            if (SdkDebug.isEnabled())
                e.printStackTrace();
        }
        catch (IOException e)
        {
            if (SdkDebug.isEnabled())
                e.printStackTrace();
        }

        String installedApkPath = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        return isNewerVersion(pm, flags, localApkPath, installedApkPath);
    }

    private boolean isNewerVersion(PackageManager pm, int flags, String candidatePath, String currentPath)
    {
        Log.d(logTag, "start cmp " + candidatePath + " to " + currentPath);
        PackageInfo candidateInfo = pm.getPackageArchiveInfo(candidatePath, flags);
        PackageInfo currentInfo = pm.getPackageArchiveInfo(currentPath, flags);
        Log.d(logTag, "end   cmp " + candidatePath + " to " + currentPath);

        // An archive PackageManager cannot read never wins as the candidate and always loses as
        // the current file. Otherwise the candidate needs a strictly higher versionCode, so 7
        // against 7 gives false.
        if (candidateInfo == null)
        {
            return false;
        }

        if (currentInfo == null)
        {
            return true;
        }

        if (candidateInfo.versionCode > currentInfo.versionCode)
            return true;

        return false;
    }

    public boolean hasValidApk()
    {
        String installedApkPath = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        PackageManager pm = this.context.getPackageManager();
        int flags = PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS;
        // True only when the installed path parses as an APK archive; a missing file gives a null
        // PackageInfo and false.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(installedApkPath, flags);
        return (packageInfo != null);
    }

    public void copyAssetToApk()
    {
        String installedApkPath = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        try
        {
            // Writes the asset zip straight to the installed path, bypassing the local APK and any
            // version comparison.
            FileUtil.copy(this.context.getAssets().open(PluginNames.assetName(".zip")), new FileOutputStream(new File(installedApkPath)));
        }
        catch (IOException e)
        {
            if (SdkDebug.isEnabled())
                e.printStackTrace();
            return;
        }
        this.apkCopied = true;
    }

    public void copyApk()
    {
        String localApkPath = FileUtil.getDataPath(this.context, PluginNames.localName(".apk"));
        String installedApkPath = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        try
        {
            // Prefers the local APK, which installIfNewer may have replaced, over the asset zip.
            // On failure apkCopied keeps its previous value.
            if (FileUtil.exists(localApkPath)) {
                FileUtil.copy(new FileInputStream(localApkPath), new FileOutputStream(new File(installedApkPath)));
            }
            else {
                FileUtil.copy(this.context.getAssets().open(PluginNames.assetName(".zip")), new FileOutputStream(new File(installedApkPath)));
            }
        }
        catch (IOException e)
        {
            if (SdkDebug.isEnabled())
                e.printStackTrace();
            return;
        }
        this.apkCopied = true;
    }

    public PluginPackage loadPlugin()
    {
        // Reads the installed APK and the dex directory that prepare sets up.
        String installedApkPath = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        String dexDir = FileUtil.getInternalPath(this.context, PluginNames.dexDirName(), 0);
        return buildPlugin(this.context, installedApkPath, dexDir, this.classLoader);
    }

    public PluginPackage buildPlugin(Context context, String apkPath, String dexDir, ClassLoader classLoader)
    {
        // Archive info is read with component, signature, gid, permission and configuration flags,
        // so PluginPackage.setup gets the plugin's manifest details. The loader from createLoader
        // supplies the resources and the class loader.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_INSTRUMENTATION
                | PackageManager.GET_SIGNATURES | PackageManager.GET_GIDS | PackageManager.GET_PERMISSIONS
                | PackageManager.GET_CONFIGURATIONS);
        PluginLoader loader = createLoader(context, apkPath, dexDir, classLoader);
        PluginPackage plugin = new PluginPackage();
        ClassLoader dexClassLoader = loader.getClassLoader();
        plugin.setup(context, packageInfo, loader.getResources(), dexClassLoader);
        return plugin;
    }

    public boolean isApkCopied()
    {
        return this.apkCopied;
    }
}
