/*
 * Builds paths under the external storage root by string concatenation, so relative paths must
 * start with '/'. createDir is true when the folder exists or mkdirs makes it, parents included.
 * init creates the Guitar folders.
 */
package app.update;

import android.os.Environment;

import java.io.File;

/**
 * 文件路径工具：应用只有一个存储根目录
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * 存储根目录（外部存储）
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 在根目录下创建目录，relative 如 "/Guitar/Images/"
     */
    public static boolean createDir(String relative) {
        File dir = new File(getRootPath() + relative);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 创建应用用到的 /Guitar 目录
     */
    public static void init() {
        createDir("/Guitar");
        createDir("/Guitar/Images");
        createDir("/Guitar/Records");
        createDir("/Guitar/Cache/CacheApk");
    }
}
