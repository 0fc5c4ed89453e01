/*
 * Finds a writable SD card directory and builds a chain of directories beneath it. getRealDirPath
 * picks a card root through getSDCardPathInOut, or through getSDCardPathOutIn when the first
 * segment of the requested path is absent on that root, then creates each missing segment in turn.
 * Both orderings draw on getInnerSdcard and getOuterSdcard. These read the Environment storage
 * directory or scan /proc/mounts, and store a root once found in the static innerPath and
 * outerPath fields so later calls skip the lookup.
 */
package net.qualeren.protocols;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Android sd utils class
 */
public class SDcardUtils {

    /**
     * Cached inner root. It stays null when the lookup fails, so the next call to getInnerSdcard
     * searches again.
     */
    private static String innerPath = null;
    /**
     * Cached outer root, set only when a matching mount point is a writable directory. While it is
     * null, each call to getOuterSdcard scans /proc/mounts again.
     */
    private static String outerPath = null;

    /**
     * get real sd dir path, creating missing directories on the way
     *
     * @param dir     path
     * <example>
     *
     *                <code>getRealDirPath(this, "/123/456");</code>
     *
     *                <return>&lt;sdcard&gt;/123/456</return>
     *                </example>
     */
    public static String getRealDirPath(Context context, String dir) {
        if (null == dir || dir.trim().isEmpty()) {
            Log.e("getRealDirPath-error", "dir string is null");
            return null;
        }

        String[] dirs = dir.split("/");
        // Leading slashes are stripped before the first segment is taken, so "/123/456" and
        // "123/456" both give head "/123". That head decides which card ordering is used.
        String head = "/" + dir.replaceFirst("^/+", "").split("/")[0];
        String sdcard = SDcardUtils.getSDCardPathInOut();
        if (sdcard == null) {
            Log.e("getRealDirPath-error", "no sdcard");
            return null;
        }

        String realDir = sdcard + head;
        File headDir = new File(realDir);
        // If the first segment does not already exist on the inner-first root, the code switches
        // to outer-first order so an existing tree on the outer card is reused. When the segment
        // exists on neither card, the outer-first root is still chosen.
        if (!headDir.exists()) {
            sdcard = SDcardUtils.getSDCardPathOutIn();
            if (sdcard == null) {
                Log.e("getRealDirPath-error", "no sdcard");
                return null;
            }
        }

        String path = sdcard;
        // Builds the path one segment at a time with mkdir, so a failed create or a plain file in
        // the way is reported for the exact level. Empty segments from leading or repeated slashes
        // are skipped. Example: root R with "/123/456" checks or creates R/123, then R/123/456,
        // and returns R/123/456.
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].trim().isEmpty())
                continue;

            path += "/" + dirs[i];
            File subDir = new File(path);
            if (!subDir.exists()) {
                if (!subDir.mkdir()) {
                    Log.e("getRealDirPath-error","mkdir() faile:" + path);
                    return null;
                }
            } else {
                if (!subDir.isDirectory()) {
                    Log.e("getRealDirPath-error","not a dir:" + path);
                    return null;
                }
            }
        }

        Log.i("getRealDirPath", path);
        return path;
    }

    /*
     * getSDCardPathInOut
     * 		prefer the inner sdcard, fall back to the outer one
	 */
    public static String getSDCardPathInOut() {
        String path = getInnerSdcard();
        if (path == null) {
            path = getOuterSdcard();
        }

        return path;
    }

    /*
     * getSDCardPathOutIn
     * 		prefer the outer sdcard, fall back to the inner one
	 */
    public static String getSDCardPathOutIn() {
        String path = getOuterSdcard();
        if (path == null) {
            path = getInnerSdcard();
        }

        return path;
    }

    /*
     * getInnerSdcard
     * 		writable external storage dir, else a writable sdcard mount from /proc/mounts
	 */
    private static String getInnerSdcard() {
        if (innerPath != null)
            return innerPath;

        File file = Environment.getExternalStorageDirectory();
        // The platform's external storage directory is used only when it is a writable directory;
        // otherwise the mount table is searched.
        if (file != null && file.isDirectory() && file.canWrite()) {
            innerPath = file.getPath();
        } else {
            innerPath = getInnerSdcardCmd();
        }

        return innerPath;
    }

    private static String getInnerSdcardCmd() {
        String cmd = "cat /proc/mounts";
        Runtime run = Runtime.getRuntime();// 返回与当前 Java 应用程序相关的运行时对象
        BufferedInputStream in;
        String path = null;
        try {
            Process p = run.exec(cmd);// 启动另一个进程来执行命令

            in = new BufferedInputStream(p.getInputStream());
            BufferedReader inBr = new BufferedReader(new InputStreamReader(in));

            String lineStr;
            // Each /proc/mounts line lists the device first and the mount point second, separated
            // by spaces. The first writable mount point on a line that mentions sdcard but not
            // .android_secure wins.
            while ((lineStr = inBr.readLine()) != null) {
                // 获得命令执行后在控制台的输出信息
                Log.i("CommonUtil:getSDCardPath", lineStr);
                // 得到输出后的路径
                if (lineStr.contains("sdcard") && !lineStr.contains(".android_secure")) {
                    String[] strArray = lineStr.split(" ");
                    if (null != strArray && 5 <= strArray.length) {
                        String mountPoint = strArray[1];
                        File file = new File(mountPoint);
                        if (file != null && file.isDirectory() && file.canWrite()) {
                            path = mountPoint;
                            break;
                        }
                    }
                }
                // 检查命令是否执行失败。
                if (0 != p.waitFor() && 1 == p.exitValue()) {
                    Log.e("CommonUtil:getSDCardPath", "命令执行失败!");
                }
            }
            inBr.close();
            in.close();

        } catch (Exception e) {
            Log.e("CommonUtil:getSDCardPath", e.toString());
        }

        return path;
    }

    /*
     * getOuterSdcard
     *      sdcard mount that holds .android_secure, from /proc/mounts
     */
    private static String getOuterSdcard() {
        if (outerPath != null)
            return outerPath;

        String cmd = "cat /proc/mounts";
        Runtime run = Runtime.getRuntime();// 返回与当前 Java 应用程序相关的运行时对象
        BufferedInputStream in;
        try {
            Process p = run.exec(cmd);// 启动另一个进程来执行命令

            in = new BufferedInputStream(p.getInputStream());
            BufferedReader inBr = new BufferedReader(new InputStreamReader(in));

            String lineStr;
            while ((lineStr = inBr.readLine()) != null) {
                // 获得命令执行后在控制台的输出信息
                Log.i("CommonUtil:getSDCardPath", lineStr);
                // 得到输出后的路径
                if (lineStr.contains("sdcard") && lineStr.contains(".android_secure")) {
                    String[] strArray = lineStr.split(" ");
                    if (null != strArray && 5 <= strArray.length) {
                        // The .android_secure entry sits inside the card, so dropping that suffix
                        // from the mount point gives the card root. The loop stops at the first
                        // such line with at least five fields, whether or not that root turns out
                        // to be writable.
                        String mountPoint = strArray[1].replace("/.android_secure", "");
                        File file = new File(mountPoint);
                        if (file != null && file.isDirectory() && file.canWrite()) {
                            outerPath = mountPoint;
                        }

                        break;
                    }
                }
                // 检查命令是否执行失败。
                if (0 != p.waitFor() && 1 == p.exitValue()) {
                    Log.e("CommonUtil:getSDCardPath", "命令执行失败!");
                }
            }
            inBr.close();
            in.close();

        } catch (Exception e) {
            Log.e("CommonUtil:getSDCardPath", e.toString());
        }

        return outerPath;
    }
}
