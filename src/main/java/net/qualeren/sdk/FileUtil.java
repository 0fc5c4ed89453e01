/*
 * Static helpers for the plugin files: paths under the app's files directory and its private
 * plugin directory, stream copying, JSON and text I/O, and an APK parse check. Most of them turn
 * failures into null, false or a log line, while copy and parseJson throw instead.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil
{
    private static final String logTag = FileUtil.class.getName();

    public static String getDataPath(Context context, String name)
    {
        return new File(context.getFilesDir(), name).getPath();
    }

    public static String getInternalPath(Context context, String name, int mode)
    {
        return new File(context.getDir("plugin", mode), name).getPath();
    }

    public static boolean exists(String path)
    {
        return new File(path).exists();
    }

    public static boolean assetExists(AssetManager am, String name)
    {
        try
        {
            // Opening the asset is the existence check, and any IOException, not just a missing
            // asset, gives false.
            am.open(name).close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Both streams are closed in every case, so callers hand over ownership of in and out; the
     * loop ends when read returns -1.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally
        {
            in.close();
            out.close();
        }
    }

    public static JSONObject readJson(String path)
    {
        try
        {
            // copy closes the FileInputStream; a missing file and malformed JSON both come back as
            // null.
            return parseJson(new FileInputStream(path));
        }
        catch (IOException | JSONException e)
        {
            return null;
        }
    }

    public static JSONObject parseJson(InputStream in) throws IOException, JSONException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The text is decoded as UTF-8, and a top level that is not a JSON object throws
        // JSONException.
        return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
    }

    public static void writeString(String text, String path)
    {
        try
        {
            // Replaces any existing content; if the parent directory is missing, opening fails and
            // is only logged.
            copy(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), new FileOutputStream(path));
        }
        catch (IOException e)
        {
            Log.e(logTag, "write failed: " + path, e);
        }
    }

    public static boolean deleteFile(Context context, String path)
    {
        return new File(path).delete();
    }

    public static boolean isValidApk(Context context, String path)
    {
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }
}
