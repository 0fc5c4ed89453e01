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
    private boolean apkCopied = false;

    public PluginInstaller(Context context, ClassLoader classLoader)
    {
        this.context = context;
        this.classLoader = classLoader;
    }

    protected PluginLoader createLoader(Context context, String apkPath, String dexDir, ClassLoader classLoader)
    {
        return new PluginLoader(context, apkPath, dexDir, classLoader);
    }

    public void prepare()
    {
        String dexDir1Path = FileUtil.getInternalPath(this.context, PluginNames.dexDirName(), 0);
        if (!(FileUtil.exists(dexDir1Path)))
        {
            Log.d(logTag, "mkdirs: " + dexDir1Path);
            new File(dexDir1Path).mkdirs();
        }

        extractAndClean();

        if (needsUpdate())
            copyApk();
    }

    private void extractAndClean()
    {
        String jsonPath = FileUtil.getDataPath(this.context, PluginNames.localName(".json"));

        String updateJsonPath = FileUtil.getDataPath(this.context, PluginNames.localName(".update.json"));

        String dexPath1 = FileUtil.getDataPath(this.context, PluginNames.localName(".apk"));
        File dexPath1File = new File(dexPath1);
        File dexPath1Dir = dexPath1File.getParentFile();
        if (!(dexPath1Dir.exists()))
        {
            Log.d(logTag, "mkdirs: " + dexPath1Dir.toString());
            dexPath1Dir.mkdirs();
        }

        AssetManager am = this.context.getAssets();
        if ((!(FileUtil.exists(dexPath1))) &&
                (FileUtil.assetExists(am, PluginNames.assetName(".zip"))))
        {
            try
            {
                FileUtil.copy(this.context.getAssets().open(PluginNames.assetName(".zip")), new FileOutputStream(new File(dexPath1)));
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

        if ((!(FileUtil.assetExists(am, PluginNames.assetName(".zip")))) &&
                (dexPath1File.exists()) && (!(FileUtil.isValidApk(this.context, dexPath1))))
        {
            dexPath1File.delete();
        }
    }

    public void onReady()
    {
    }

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
        String dexPath1 = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        if (!(FileUtil.exists(dexPath1)))
        {
            Log.d(logTag, dexPath1 + " not exists");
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

            if (jsonFromAssets != null)
            {
                int oldVersionCode = jsonFromAssets.getInt("versionCode");
                int localVersionCode = jsonInstalled.getInt("versionCode");
                if (oldVersionCode > localVersionCode)
                {
                    Log.d(logTag, "coverage install from version:" + oldVersionCode + " to version:" + localVersionCode);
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

    public boolean installIfNewer()
    {
        PackageManager pm = this.context.getPackageManager();
        int flags = 16576;

        String dexPath1 = FileUtil.getDataPath(this.context, PluginNames.localName(".apk"));
        Log.d(logTag, "dexPath1:" + dexPath1);

        String apkName = PluginNames.assetName(".zip");
        try
        {
            Log.d(logTag, "mkdirs: " + dexPath1);
            new File(dexPath1).getParentFile().mkdirs();

            String newApkPath = dexPath1 + ".in";
            Log.d(logTag, "start copy assert " + apkName + " to " + newApkPath);
            FileUtil.copy(this.context.getAssets().open(apkName), new FileOutputStream(new File(newApkPath)));
            Log.d(logTag, "end   copy assert " + apkName + " to " + newApkPath);

            if (isNewerVersion(pm, flags, newApkPath, dexPath1))
            {
                Log.d(logTag, "start copy " + newApkPath + " to " + dexPath1);
                FileUtil.copy(new FileInputStream(new File(newApkPath)), new FileOutputStream(new File(dexPath1)));
                Log.d(logTag, "end   copy " + newApkPath + " to " + dexPath1);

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

        String dexPath2 = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        boolean bRet = isNewerVersion(pm, flags, dexPath1, dexPath2);

        return bRet;
    }

    private boolean isNewerVersion(PackageManager pm, int flags, String dexPath1, String dexPath2)
    {
        int version1, version2;
        Log.d(logTag, "start cmp " + dexPath1 + " to " + dexPath2);
        PackageInfo packageInfo1 = pm.getPackageArchiveInfo(dexPath1, flags);
        PackageInfo packageInfo2 = pm.getPackageArchiveInfo(dexPath2, flags);
        Log.d(logTag, "end   cmp " + dexPath1 + " to " + dexPath2);

        if (packageInfo1 == null)
        {
            return false;
        }

        if (packageInfo2 == null)
        {
            return true;
        }

        if ((version1 = packageInfo1.versionCode) > (version2 = packageInfo2.versionCode))
            return true;

        return false;
    }

    public boolean hasValidApk()
    {
        String dexPath2 = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        PackageManager pm = this.context.getPackageManager();
        int flags = 16576;
        PackageInfo packageInfo1 = pm.getPackageArchiveInfo(dexPath2, flags);
        return (packageInfo1 != null);
    }

    public void copyAssetToApk()
    {
        String dexPath2 = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        try
        {
            FileUtil.copy(this.context.getAssets().open(PluginNames.assetName(".zip")), new FileOutputStream(new File(dexPath2)));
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
        String dexPath1 = FileUtil.getDataPath(this.context, PluginNames.localName(".apk"));
        String dexPath2 = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        try
        {
            if (FileUtil.exists(dexPath1)) {
                FileUtil.copy(new FileInputStream(dexPath1), new FileOutputStream(new File(dexPath2)));
            }
            else {
                FileUtil.copy(this.context.getAssets().open(PluginNames.assetName(".zip")), new FileOutputStream(new File(dexPath2)));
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
        String dexPath2 = FileUtil.getInternalPath(this.context, PluginNames.installedName(".apk"), 0);
        String dexDir2 = FileUtil.getInternalPath(this.context, PluginNames.dexDirName(), 0);
        return buildPlugin(this.context, dexPath2, dexDir2, this.classLoader);
    }

    public PluginPackage buildPlugin(Context context, String apkPath, String dexDir, ClassLoader classLoader)
    {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 20831);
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
