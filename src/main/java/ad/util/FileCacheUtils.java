/*
 * Maps material paths to files in an "acme-ad" folder under the app cache directory, naming each
 * file by the lowercase hex MD5 of its UTF-8 path. Once the folder exceeds 10 MiB, every file in
 * it that is not among the files just mapped is deleted, including files in subfolders.
 * getFolderSize and trimCache walk the tree the same way, and containsFile matches files by
 * absolute path.
 */
package ad.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileCacheUtils {

    static {
        new Logger(FileCacheUtils.class);
    }

    public static File[] getCacheFiles(String[] paths, Context context) {
        File cacheDir = context.getCacheDir();
        File appCacheDir = new File(cacheDir, "acme-ad");
        // Returns null when the folder is missing and cannot be created.
        if (!appCacheDir.exists() && !appCacheDir.mkdirs()) return null;
        File[] materialFiles = new File[paths.length];
        int index = -1;
        for (String path : paths) {
            String fileName;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bytes = digest.digest(path.getBytes(StandardCharsets.UTF_8));
                StringBuilder hexString = new StringBuilder(bytes.length * 2);
                for (byte b : bytes) {
                    // Masking turns the signed byte into a value from 0 to 255, and values below
                    // 16 get a leading zero. For example, 0x0a becomes "0a", so every file name is
                    // 32 characters long.
                    int v = b & 0xff;
                    if (v < 16) {
                        hexString.append("0");
                    }
                    hexString.append(Integer.toHexString(v));
                }
                fileName = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                fileName = null;
            }
            // If MD5 is unavailable, the whole call returns null rather than a partly filled
            // array.
            if (TextUtils.isEmpty(fileName)) return null;
            // index starts at -1, so the first file lands at 0 and the array follows the order of
            // paths.
            materialFiles[++index] = new File(appCacheDir, fileName);
        }
        // 删除广告缓存目录中多余的文件
        if (getFolderSize(appCacheDir) > 10 * 1024 * 1024) {
            // 10 * 1024 * 1024 is 10,485,760 bytes. The files for the current paths are kept
            // whether or not they exist yet.
            trimCache(appCacheDir, materialFiles);
        }
        return materialFiles;
    }

    public static long getFolderSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles gives null for an unreadable folder, and that folder then counts as zero
        // bytes.
        if (files == null) return 0;
        for (File child : files) {
            if (child.isFile()) {
                size += child.length();
            } else {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Only files are deleted; folders, including emptied subfolders, stay in place. A failed
     * delete is ignored.
     */
    public static void trimCache(File file, File... filesToKeep) {
        if (file.isFile()) {
            if (!containsFile(file, filesToKeep)) {
                file.delete();
            }
            return;
        }
        File[] files = file.listFiles();
        if (files == null) return;
        for (File child : files) {
            if (child.isFile()) {
                if (!containsFile(child, filesToKeep)) {
                    child.delete();
                }
            } else {
                trimCache(child, filesToKeep);
            }
        }
    }

    public static boolean containsFile(File file, File[] filesToKeep) {
        for (File fileToKeep : filesToKeep) {
            // getCacheFiles builds both the kept files and the scanned files from the same
            // appCacheDir, so their absolute path strings compare equal.
            if (file.getAbsolutePath().equals(fileToKeep.getAbsolutePath())) return true;
        }
        return false;
    }
}
