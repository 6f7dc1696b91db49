/*
 * Builds and maintains the app's cache folders. They sit under the external storage root when it
 * is mounted and under the data directory otherwise. Each path getter picks the root through
 * hasSDCard on every call, so one getter can return different roots over the app's life.
 * mkdirsFiles creates all three folders up front. managerMyFiles ages out the external image
 * folder by its own modification time and, when stale, empties it on a background thread, while
 * getDiskBitmap reads a cached image back.
 */
package com.valrovo.jidepi.task.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * 文件缓存管理
 *
 */
public class FileManager {

    /** SD卡路径 */
    public static final String SD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jidepi/";
    /** 手机内存路径 */
    public static final String DATA = Environment.getDataDirectory().getAbsolutePath() + "/data" + "/jidepi/";

    /** 混淆的文件夹 */
    public static final String imgFiles = ".file";
    /** 头像文件夹 */
    public static final String headCacheFiles = ".files";
    /** 商品分享图 */
    public static final String groceriesFiles = ".groceries";
    /** 文件缓存的时间 */
    public static final long saveTime = 3 * 24 * 60 * 60 * 1000;

    /**
     * 创建需要的文件夹
     */
    public static void mkdirsFiles() {
        // getHeadPortraitCacheDirPath already creates its folder itself, so this check matters
        // only for the other two folders.
        File file = new File(getHeadPortraitCacheDirPath());
        if (!file.exists())
            file.mkdirs();

        file = new File(getSaveFilePath());
        if (!file.exists())
            file.mkdirs();

        file = new File(getGroceriesFilePath());
        if (!file.exists())
            file.mkdirs();
    }

    /** -------------路径-------------- */
    // 根据sd卡是否存在去选择文件夹路径
    /** 普通的文件路径 */
    public static String getSaveFilePath() {
        if (hasSDCard())
            return SD + imgFiles;
        else
            return DATA + imgFiles;
    }

    /** 获取存储头像的的路径 */
    public static String getHeadPortraitCacheDirPath() {
        // Unlike the other two getters, this one creates the folder as a side effect, so the
        // returned path always exists after the call.
        if (hasSDCard()) {
            File file = new File(SD + headCacheFiles);
            if (!file.exists())
                file.mkdirs();
            return SD + headCacheFiles;
        } else {
            File file = new File(DATA + headCacheFiles);
            if (!file.exists())
                file.mkdirs();
            return DATA + headCacheFiles;
        }
    }

    /** 商品分享图路径 */
    public static String getGroceriesFilePath() {
        if (hasSDCard())
            return SD + groceriesFiles;
        else
            return DATA + groceriesFiles;
    }

    /**
     * 判断当前应用程序处是否有SD卡
     *
     * @return 有SD卡返回true, 没有返回false
     */
    public static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        // Only a read-write mount counts; a read-only or removed card sends every getter to the
        // data directory.
        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    /**
     * 判断SD剩余空间>20M
     */
    public static boolean isSDHasFree() {
        // This reads the external root whether or not hasSDCard reports it mounted.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are available blocks times block size, both long. For example, 10,000 blocks
        // of 4,096 bytes is 40,960,000 bytes, which integer division turns into 39 MB and so
        // passes the 20 MB test.
        long SDsize = availableBlocks * blockSize;
        SDsize = SDsize / 1024 / 1024;// M
        if (SDsize >= 20)
            return true;
        return false;
    }

    /**
     * 管理application产生的文件,超出时间范围就删除
     */
    public static void managerMyFiles() {
        // Only the external copy of the image folder is aged out here; the data-directory copy and
        // the head and groceries folders are not touched.
        if (hasSDCard()) {// SD
            File file = new File(SD + imgFiles);
            deleteFiles(file);
        }
    }

    /** 判断里面的文件上次修改时间,是否超出缓存时间,重置文件夹 */
    public static void deleteFiles(final File file) {
        if (file.exists()) {
            long currenttime = System.currentTimeMillis();
            long lastModifiedTime = file.lastModified();
            // saveTime is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, three days, so a folder last
            // modified four days ago is reset.
            if (currenttime - lastModifiedTime > saveTime) {
                // Deletion runs on a new thread so the caller returns at once; nothing waits for
                // it or reports completion.
                new Thread() {
                    @Override
                    public void run() {
                        deleteFile(file);
                    }
                }.start();

            } else
                Log("不重置文件夹");

        } else {
            // A missing folder is only created, so the first call sets the folder up instead of
            // deleting anything.
            file.mkdirs();
        }
    }

    /** 根据下载文件,一级一级删除并重置目录 */
    public static void deleteFile(File file) {
        if (file.isFile()) {// 是文件就直接删除
            file.delete();
        } else if (file.isDirectory()) {
            // Recursion empties each subdirectory, then deletes and recreates it. Because delete
            // only succeeds on an empty folder, a parent that held subdirectories is kept, and the
            // net effect is that every file is removed while the folder tree stays.
            File files[] = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            // 最后重置文件夹
            file.delete();
            file.mkdirs();
            Log("重置文件夹");
        }
    }

    /**
     * 取得图片
     *
     * @param imgpath 图片路径
     */
    public static Bitmap getDiskBitmap(String imgpath) {
        Bitmap bitmap = null;
        try {
            File file = new File(imgpath);
            // Returns null when the file is absent, when BitmapFactory cannot decode it, or when
            // decoding runs out of memory, so callers must null-check.
            if (file.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false; // 指定inJustDecodeBounds为false
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                bitmap = BitmapFactory.decodeFile(imgpath, opts);
            }
        } catch (OutOfMemoryError e) {
            Log.i("tag1", "图片创建OOM");
        }
        return bitmap;
    }

    /**
     * Off by default, so the private Log helper prints nothing unless this is switched on.
     */
    private static boolean isLog = false;

    private static void Log(String string) {
        if (isLog)
            Log.i("tag1-FileManager", string);
    }

}
