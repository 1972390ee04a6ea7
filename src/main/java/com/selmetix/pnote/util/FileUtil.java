/*
 * Builds paths inside a "pnote" folder under the app's external cache directory, and creates,
 * deletes, measures, appends to, reads and joins files there. Every method that takes a file name
 * goes through getSavePath, which also makes the folder when it is missing, so no separate setup
 * call is needed. writeDataToFile appends bytes, and the two readFile overloads return a file's
 * contents either as raw bytes or as little-endian 16-bit values. mergeTwoFiles resolves two names
 * and passes them to mergeAndReplace, which concatenates them into a temporary file, checks its
 * length, stores the result under the second name and removes the first file.
 */
package com.selmetix.pnote.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileUtil {

    public static String getSavePath(Context context, String fileName){
        String downLoadPath = "";
        // Both branches build the same prefix, so the result is always the external cache
        // directory, a separator, BLE_NAME, "/" and the file name.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            downLoadPath = context.getExternalCacheDir()+ File.separator;
        }else {
            downLoadPath = context.getExternalCacheDir()+File.separator;
        }
        downLoadPath += WindDefine.BLE_NAME;
        File dir = new File(downLoadPath);
        // mkdir creates only this last folder level, and an existing folder is left as it is.
        if (!dir.exists()){
            dir.mkdir();
        }
        // For example, "a.bin" resolves to "<cache>/pnote/a.bin"; only the folder is created here,
        // not the file.
        return downLoadPath+"/" + fileName;
    }

    public static String createFile(Context context,String fileName){
        String savePath = getSavePath(context, fileName);
        File file = new File(savePath);
        // The full path is returned in every case: when the file is created, when it already
        // exists, and when createNewFile throws, which is only printed.
        if (!file.exists()) {
            try {
                PNoteLogger.e("创建成功:"+fileName);
                file.createNewFile();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            PNoteLogger.e("原来已存在:"+fileName);
        }
        return savePath;
    }

    public static boolean deleteFile(Context context,String fileName){
        String savePath = getSavePath(context, fileName);
        File file = new File(savePath);
        // File.delete returns false both when the file does not exist and when it cannot be
        // removed, so callers cannot tell these cases apart.
        return file.delete();
    }

    public static int getFileSize(Context context,String fileName){
        String savePath = getSavePath(context, fileName);
        File file = new File(savePath);
        // A missing file gives length 0; the int cast keeps only the low 32 bits, so sizes of 2
        // GiB or more wrap around.
        return (int) file.length();
    }

    /**
     * 合并两个文件，且不生成额外文件（输出文件用第二个文件名）
     * @param sourceFile1 需要合并的第一个文件
     * @param sourceFile2 需要合并的第二个文件
     * @return 合并是否成功
     */
    public static boolean mergeAndReplace(File sourceFile1, File sourceFile2) {
        // 1. 前置校验：源文件存在且是文件
        if (sourceFile1 == null || !sourceFile1.exists() || !sourceFile1.isFile()) {
            PNoteLogger.e("第一个源文件不存在或非法：" + (sourceFile1 == null ? "null" : sourceFile1.getPath()));
            return false;
        }
        if (sourceFile2 == null || !sourceFile2.exists() || !sourceFile2.isFile()) {
            PNoteLogger.e("第二个源文件不存在或非法：" + (sourceFile2 == null ? "null" : sourceFile2.getPath()));
            return false;
        }

        // 2. 第二个文件的父目录（作为临时文件存放位置）
        File targetDir = sourceFile2.getParentFile();
        // The temporary file is placed beside the second file so that the later renameTo stays
        // within one directory.
        if (targetDir == null || !targetDir.exists()) {
            PNoteLogger.e("第二个源文件的父目录不存在：" + (targetDir == null ? "null" : targetDir.getPath()));
            return false;
        }

        // 3. 临时合并文件（避免直接操作第二个文件，防止合并失败丢失数据）
        File tempFile = new File(targetDir, "temp_merge_" + System.currentTimeMillis());
        // The millisecond timestamp in the name makes reuse unlikely, and any leftover file with
        // the same name is cleared so the output starts empty.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        // 4. 流操作
        FileInputStream fis1 = null;
        FileInputStream fis2 = null;
        FileOutputStream mergeFos = null;

        try {
            fis1 = new FileInputStream(sourceFile1);
            fis2 = new FileInputStream(sourceFile2);
            mergeFos = new FileOutputStream(tempFile);

            // 5. 循环读取写入
            byte[] buffer = new byte[8192];
            long totalMerged1 = 0;
            int len1;
            // One 8192-byte buffer serves both copy loops; read returns -1 only at end of stream,
            // and only the len bytes it reports are written.
            while ((len1 = fis1.read(buffer)) != -1) {
                if (len1 > 0) {
                    mergeFos.write(buffer, 0, len1);
                    totalMerged1 += len1;
                }
            }
            PNoteLogger.e("第一个文件写入完成，已写入：" + totalMerged1 + "字节（原大小：" + sourceFile1.length() + "字节）");

            long totalMerged2 = 0;
            int len2;
            // The second file is appended after the first, so the output holds the first file's
            // bytes followed by the second file's bytes.
            while ((len2 = fis2.read(buffer)) != -1) {
                if (len2 > 0) {
                    mergeFos.write(buffer, 0, len2);
                    totalMerged2 += len2;
                }
            }
            PNoteLogger.e("第二个文件写入完成，累计写入：" + totalMerged2 + "字节（原大小：" + sourceFile2.length() + "字节）");

            mergeFos.flush();
            PNoteLogger.e("文件合并完成（临时文件）：" + tempFile.getPath() + "，大小：" + tempFile.length() + "字节");
        } catch (IOException e) {
            // On any read or write error the partial output is deleted and both sources stay
            // untouched.
            PNoteLogger.e("合并失败，删除临时文件：" + e.getLocalizedMessage());
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return false;
        } finally {
            // This close step runs on both the success path and the error path; a close failure is
            // only logged, and on success the size check below still runs.
            try {
                // 关闭流
                if (mergeFos != null) {
                    mergeFos.close();
                }
                if (fis1 != null) {
                    fis1.close();
                }
                if (fis2 != null) {
                    fis2.close();
                }
            } catch (IOException e) {
                PNoteLogger.e("关闭流失败：" + e.getLocalizedMessage());
            }
        }

        // 6. 数据校验：临时文件大小 = 两个源文件大小之和
        long expectedSize = sourceFile1.length() + sourceFile2.length();
        // For example, sources of 1000 and 500 bytes must produce exactly 1500 bytes; any other
        // size deletes the temporary file and keeps both sources.
        if (tempFile.length() != expectedSize) {
            PNoteLogger.e("数据校验失败！临时文件大小不匹配：实际=" + tempFile.length() + "，预期=" + expectedSize);
            tempFile.delete();
            return false;
        }

        // 7. 最终处理：临时文件重命名为第二个文件，删除第一个文件
        String file2Name = sourceFile2.getName();
        // finalFile names the same path as sourceFile2, so the merged data takes the second file's
        // place.
        File finalFile = new File(targetDir, file2Name);

        // 删除原第二个文件
        if (sourceFile2.exists()) {
            // The original is removed first so that the rename does not meet an existing target,
            // because File.renameTo may fail when one is present.
            boolean deleteSuccess2 = sourceFile2.delete();
            if (!deleteSuccess2) {
                PNoteLogger.e("无法删除原第二个文件：" + sourceFile2.getPath());
                tempFile.delete();
                return false;
            } else {
                PNoteLogger.e("成功删除原第二个文件：" + file2Name + "，大小:" + sourceFile2.length() + "字节");
            }
        }

        // 临时文件重命名为第二个文件
        boolean renameSuccess = tempFile.renameTo(finalFile);
        if (!renameSuccess) {
            // The second file is already gone, so the merged data stays in the temporary file.
            PNoteLogger.e("临时文件重命名失败：" + tempFile.getPath() + " -> " + finalFile.getPath());
            if (finalFile.exists()) {
                finalFile.delete();
            }
            return false;
        }

        // 删除第一个文件
        if (sourceFile1.exists()) {
            // The first file is removed only after the merged file is in place; if this delete
            // fails, the failure is only logged and the method still returns true.
            boolean deleteSuccess1 = sourceFile1.delete();
            if (deleteSuccess1) {
                PNoteLogger.e("成功删除原第一个文件：" + sourceFile1.getPath());
            } else {
                PNoteLogger.e("删除原第一个文件失败：" + sourceFile1.getPath() + "（可能被其他应用占用）");
            }
        }

        PNoteLogger.e("全部流程完成！最终文件：" + finalFile.getPath() + "，大小：" + finalFile.length() + "字节");
        return true;
    }

    /**
     * 合并两个文件
     * @param context
     * @param sourcePath 第一个文件
     * @param targetPath 第二个文件
     * @return 是否合并成功
     */
    public static boolean mergeTwoFiles(Context context,String sourcePath, String targetPath) {
        // Both names are resolved inside the save folder; the first name's bytes come first, the
        // result keeps the second name, and the first file is removed.
        File sourceFile = new File(getSavePath(context,sourcePath));
        File targetFile = new File(getSavePath(context,targetPath));
        return mergeAndReplace(sourceFile, targetFile);
    }

    /**
     * 写入数据到文件
     * @param context 上下文
     * @param fileName 文件名
     * @param byteBuffer 字节缓冲区
     */
    public static void writeDataToFile(Context context, String fileName, byte[] byteBuffer) {
        RandomAccessFile accessFile = null;
        String savePath = getSavePath(context, fileName);
        try {
            // Mode "rw" creates the file when it is missing, and seeking to its current length
            // makes each call an append: a 100-byte file plus 20 new bytes ends at 120 bytes, with
            // the new data at offsets 100 to 119.
            accessFile = new RandomAccessFile(savePath, "rw");
            long curLen =  accessFile.length();
            accessFile.seek(curLen);
            accessFile.write(byteBuffer);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller gets no sign that a write failed.
            PNoteLogger.e("写入文件失败:"+e.getLocalizedMessage());
        } finally {
            if(accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读文件
     * @param context 上下文
     * @param fileName 文件名
     * @return short型数组
     */
    public static short[] readFile(Context context, String fileName) {
        String filePath = getSavePath(context, fileName);
        File file = new File(filePath);
        // A file that is missing or cannot be read gives an empty array and no exception.
        if (file.canRead()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                // available() on a local file stream reports the bytes left to read, and that
                // value sizes the buffer for a single read.
                int size = fis.available();
                byte[] buf = new byte[size];

                short[] innerBuf;
                try {
                    fis.read(buf);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
                // Each pair of bytes becomes one short, low byte first, so the bytes 0x34 0x12
                // become 0x1234; a 7-byte file gives 3 values and its last byte is dropped.
                innerBuf = new short[size/2];
                ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(innerBuf);
                return innerBuf;
            } catch (IOException e) {
                e.printStackTrace();
                return new short[0];
            }
        }
        return new short[0];
    }

    /**
     * 读文件
     * @param filePath 文件路径
     * @return byte型数组
     */
    public static byte[] readFile(String filePath) {
        File file = new File(filePath);
        // Same reading steps as the overload above, but the path is used as given and the bytes
        // are returned without conversion; a file that cannot be read, or an IOException, gives an
        // empty array.
        if (file.canRead()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                int size = fis.available();
                byte[] buf = new byte[size];
                try {
                    fis.read(buf);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
                return buf;
            } catch (IOException e) {
                e.printStackTrace();
                return new byte[0];
            }
        }
        return new byte[0];
    }

}
