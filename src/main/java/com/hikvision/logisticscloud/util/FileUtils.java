/*
 * File helpers for saving captured media and publishing it to the system gallery. Bitmaps and byte
 * arrays are written to disk, with createNewFile and deleteFile first preparing a fresh empty
 * target. addImage registers an existing JPEG with the MediaStore images table by its absolute
 * path. scanVideoFile and scanPicFile publish a file in one of two ways: on Android 10 and later
 * they copy it into a new MediaStore entry under DCIM, and on older versions they ask the media
 * scanner to index it in place. getMimeType supplies the MIME type from the file extension.
 */
package com.hikvision.logisticscloud.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.hikvision.logisticscloud.GlobalApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;

public class FileUtils {
    /**
     * Images collection on shared external storage, used by the private addImage insert.
     */
    private static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Bitmap转存File
     */
    public static File saveBitmap2File(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        try {
            // The result of createNewFile is ignored; an existing file is reused, and
            // FileOutputStream truncates it before the JPEG is written.
            file.createNewFile();
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The file was not saved.
            return null;
        }
        return file;
    }

    /**
     * 存储byte[]数据到指定路径，如果文件存在，会删除重建。
     * 小文件使用
     *
     * @param newFilePath
     * @param data
     */
    public static void bytesToFile(byte[] data, String newFilePath) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // The file is deleted and recreated first so no stale bytes remain. If that fails,
            // FileOutputStream still tries to open the path, and any exception is printed and
            // swallowed, so callers get no signal of failure.
            createNewFile(newFilePath);
            fos = new FileOutputStream(newFilePath);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream flushes pending bytes into fos; fos is then closed
            // separately.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * create new fileName
     * use for temp record file
     */
    public static boolean createNewFile(String filePath) {
        // Returns true only when the file ends up newly created and empty; it returns false when
        // making the parent, removing an old file or creating the file fails.
        boolean result = false;
        try {
            File file = new File(filePath);
            // A path with no parent directory makes getParent return null and new File(null) throw
            // a NullPointerException, which the catch turns into false.
            File parent = new File(file.getParent());
            if (!parent.exists()) {
                result = parent.mkdirs();
                if (!result) {
                    Log.e(TAG, "mkdirs() return false " + parent.getPath());
                    return result;
                }
            }
            // An existing file is removed by rename-then-delete rather than truncated.
            if (file.exists()) {
                result = deleteFile(file);
                if (!result) {
                    Log.e(TAG, "deleteFile return false " + filePath);
                    return result;
                }
            }
            // After a successful deleteFile nothing remains at the path, so creation runs here
            // whenever any old file is gone.
            if (!file.exists()) {
                result = file.createNewFile();
                if (!result) {
                    Log.e(TAG, "createNewFile() return false " + filePath);
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    /**
     * delete file.(if file exists)
     * rename file then delete it
     *
     * @param file file
     * @return result
     */
    public static boolean deleteFile(File file) {
        // The file is renamed to its own path with the current millisecond count appended (rec.ps
        // becomes rec.ps followed by the digits), and that renamed copy is deleted. The original
        // path is free as soon as the rename succeeds. Returns false if either the rename or the
        // delete fails, including when the file does not exist.
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        if (file.renameTo(to)) {
            if (to.delete()) {
                return true;
            }
        }
        return false;
    }


    public static Uri addImage(ContentResolver cr, String imagePath) {
        // 扫描并添加Media到MediaProvider中去
        File file = new File(imagePath);
        String fileName = file.getName();
        // The name must contain a dot, because lastIndexOf returns -1 otherwise and substring(0,
        // -1) throws. For snap.jpg, title is snap, the extension part is .jpg and displayName
        // rebuilds snap.jpg.
        int positionOfPoint = fileName.lastIndexOf(".");
        String title = fileName.substring(0, positionOfPoint);
        String fileNameTmp = fileName.substring(positionOfPoint);
        String displayName = title + fileNameTmp;
        String filePath = file.getParent();
        long dateTaken = System.currentTimeMillis();
        // No location and orientation 0 are passed, so this path never fills the latitude and
        // longitude columns.
        Location loc = null;
        int[] orientation = new int[1];
        // 参数title作为 mediaProvider的title字段、displayName MediaProvider的媒体表字段、dateTaken 为MediaProvider的date_taken字段
        return addImage(cr, title, dateTaken, loc, filePath, displayName,
                orientation);
    }

    private static Uri addImage(ContentResolver cr, String title,
                                long dateTaken, Location location, String directory,
                                String filename, int[] degree) {

        // The MIME type is fixed to image/jpeg whatever the file's extension. The size is read
        // from disk at insert time, and File.length reports 0 for a missing file.
        ContentValues values = new ContentValues(9);
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename); // 图片名字
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken); // 图片被保存到"照片"中的实际时间
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg"); // 图片的MIME类型
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, degree[0]); // 图片的方向
        File file = new File(directory, filename);
        long size = file.length();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());// 图片的绝对路径名
        values.put(MediaStore.Images.ImageColumns.SIZE, size); // 图片字节大小

        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE,
                    location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE,
                    location.getLongitude());
        }
        // Returns the new content URI, or null when the provider rejects the insert.
        return cr.insert(STORAGE_URI, values);
    }

    /**
     * 刷新文件到相册，即通知图库更新状态
     *
     * @param mFile
     * @param context
     */
    public static void scanVideoFile(final File mFile, final Context context) {
        String type = FileUtils.getMimeType(mFile);
        // On Android 10 and later, the gallery gets its own copy in DCIM through MediaStore
        // instead of indexing the app's file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //在录像目录中创建.nomedia文件
            File file = new File(UtilSDCard.getAppRecordPath(), ".nomedia");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mFile.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMimeType(mFile));
            // RELATIVE_PATH places the copy in the shared DCIM directory; the display name is the
            // source file name.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

            ContentResolver contentResolver = GlobalApplication.getInstance().getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            // A null URI means the provider refused the entry, and nothing is copied.
            if (uri == null) {
                return;
            }

            try (OutputStream outputStream = contentResolver.openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(mFile)) {
                // Bytes are copied stream to stream, and the source file stays in place.
                android.os.FileUtils.copy(inputStream, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
                // No half-written entry is left in the gallery.
                contentResolver.delete(uri, null, null);
            }
        } else {
            // Before Android 10 the file is indexed where it lies. The completion callback does
            // nothing, so callers are not told when scanning ends.
            MediaScannerConnection.scanFile(GlobalApplication.getInstance(),
                    new String[]{mFile.getPath()}, new String[]{type}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
    }

    /**
     * 刷新文件到相册，即通知图库更新状态
     *
     * @param mFile
     * @param context
     */
    public static void scanPicFile(final File mFile, final Context context) {
        String type = FileUtils.getMimeType(mFile);
        // Same publish path as scanVideoFile, but into the images collection and without a
        // .nomedia marker; only an IOException triggers removal of the new entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mFile.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMimeType(mFile));
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

            ContentResolver contentResolver = GlobalApplication.getInstance().getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                return;
            }
            try (OutputStream outputStream = contentResolver.openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(mFile)) {
                android.os.FileUtils.copy(inputStream, outputStream);
            } catch (IOException e) {
                e.printStackTrace();
                // No half-written entry is left in the gallery.
                contentResolver.delete(uri, null, null);
            }

        } else {
            MediaScannerConnection.scanFile(GlobalApplication.getInstance(),
                    new String[]{mFile.getPath()}, new String[]{type}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
    }

    /**
     * 获取文件的MimeType
     */
    public static String getMimeType(File file) {
        // Looks the type up from the file name's extension in the JDK's file-name map.
        FileNameMap fileMap = URLConnection.getFileNameMap();
        return fileMap.getContentTypeFor(file.getName());
    }

}
