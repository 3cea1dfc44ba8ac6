/*
 * Static helpers for showing byte counts, picking output paths that do not yet exist, splitting
 * file names at the last dot, and writing stack traces to timestamped report files in a directory.
 * The path helpers only test existence and never create the file; the report writers call
 * makeDirectory and timestampedPathDefault before writing and swallow every error.
 */
package com.tormelor.android.imagereduce.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "FloatMath", "DefaultLocale"})
public class FileUtils {

    public static float roundTwoPlaces(float value)
    {
        return floorToScale(value, 100.0f);
    }

    // Floors at steps of 1/scale: with scale 100, 2.349 becomes 2.34 and -1.231 becomes -1.24.
    public static float floorToScale(float value, float scale)
    {
        return (float)(Math.floor(scale * value) / scale);
    }

    // Thresholds are decimal but divisors binary: 1,500 bytes is 1500/1024 = 1.4648, floored to
    // 1.46, giving "1.46 KB"; 2,048 bytes is exactly 2 and takes the integer form, padded to width
    // 3 as "  2 KB". Sizes from 1,000,000,000 up to 1,073,741,823 show below one, such as 0.93 GB.
    // Separators follow the default locale.
    public static String formatSize(long size) {
        if (size >= 1000000000L) {
            float lsize = roundTwoPlaces((float)size / 1073741824.0f);
            if (lsize % 1.0F == 0.0F) {
                return String.format("%,3d GB", (int) lsize);
            }
            return String.format("%,3.2f GB", lsize);
        }
        if (size >= 1000000L) {
            float lsize = roundTwoPlaces((float)size / 1048576.0f);
            if (lsize % 1.0F == 0.0F) {
                return String.format("%,3d MB", (int) lsize);
            }
            return String.format("%,3.2f MB", lsize);
        }
        if (size >= 1000L) {
            float lsize = roundTwoPlaces((float)size / 1024.0f);
            if (lsize % 1.0F == 0.0F) {
                return String.format("%,3d KB", (int) lsize);
            }
            return String.format("%,3.2f KB", lsize);
        }
        return String.format("%d Bytes", size);

    }

    // Names are the current time as yyyyMMddHHmmss, a two-digit counter 00 to 99, then ext, which
    // should carry its own dot; the first name not on disk wins. If all 100 exist the loop ends on
    // counter 99 and that existing path is returned.
    public static String timestampedPath(String dir, int index, String ext) {
        String name = "";
        String timestamp = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        timestamp = sdf.format(new Date());

        String path = "";
        for (int i = 0;i < 100;i++) {
            name = timestamp + String.format("%1$02d", i) + ext;
            File outfile = new File(dir, name);
            path = outfile.getPath();
            if (!outfile.exists()) {
                break;
            }
        }
        return path;
    }

    // Same naming and fallback as timestampedPath; the report writers use this one.
    public static String timestampedPathDefault(String dir, String ext) {
        String name = "";
        String timestamp = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        timestamp = sdf.format(new Date());

        String path = "";
        for (int i = 0;i < 100;i++) {
            name = timestamp + String.format("%1$02d", i) + ext;
            File outfile = new File(dir, name);
            path = outfile.getPath();
            if (!outfile.exists()) {
                break;
            }
        }
        return path;
    }

    // Swaps the source's extension for ext and, if taken, tries numbered names: photo.jpg with
    // ".png" tries photo.png, then photo(2).png, photo(3).png and on up to 999,999, returning the
    // last tried path if none is free.
    public static String uniqueFilePath(String srcFile, String fileDir, String ext) {
        String name = "";
        String outFilePath = "";

        String srcName = new File(srcFile).getName();
        String baseName = getBaseName(srcName);

        File outfile;
        name = baseName + ext;
        outfile = new File(fileDir, name);
        outFilePath = outfile.getPath();
        if (outfile.exists()) {
            for (int i = 2;i < 1000000;i++) {
                name = baseName + String.format("(%d)", i) + ext;
                outfile = new File(fileDir, name);
                outFilePath = outfile.getPath();
                if (!outfile.exists()) {
                    break;
                }
            }
        }
        return outFilePath;
    }

    // Cuts at the last dot: "a.b.jpg" gives "a.b", ".hidden" gives an empty string, and a name
    // without a dot comes back whole. A dot in a directory part also counts, so pass a bare file
    // name.
    public static String getBaseName(String srcPath) {
        String res = "";

        int pos = srcPath.lastIndexOf(".");
        if (pos >= 0) {
            // 先頭からファイル名の末尾位置まで
            res = srcPath.substring(0, pos);
        } else {
            res = srcPath;
        }
        return res;
    }

    // "a.b.jpg" gives ".jpg" with its dot; no dot gives an empty string.
    public static String getExtension(String srcPath) {
        String res = "";

        int pos = srcPath.lastIndexOf(".");
        if (pos >= 0) {
            // ファイル名の終端位置のみ
            res = srcPath.substring(pos);
        } else {
            res = "";
        }
        return res;
    }

    // A missing file reports 0, the same as an empty one.
    public static long getFileSize(String filePath) {
        long fileSize = 0;
        File file = new File(filePath);
        if (file.exists()) {
            fileSize = file.length();
        }
        return fileSize;
    }

    // mkdir creates only the last level, so a missing parent means no directory; failures are
    // ignored.
    public static void makeDirectory(String filePath) {
        try {
            File saveDir = new File(filePath);
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }
        } catch (Exception e) {
        }
    }

    // The name is fresh from timestampedPathDefault, so append mode matters only when all 100
    // names were taken. Closing the BufferedWriter closes fout as well; the finally close covers a
    // failure before that point.
    public static void appendLogReport(String filePath, Throwable err) {
        makeDirectory(filePath);
        String logPath = timestampedPathDefault(filePath, ".log");
        File newFile = new File(logPath);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(newFile, true);
            OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
            BufferedWriter bw = new BufferedWriter(writer);
            String stack = Log.getStackTraceString(err);
            bw.write(stack);

            bw.flush();
            bw.close();
        } catch (Exception e) {
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Same steps as appendLogReport with a ".war" extension.
    public static void appendErrorReport(String filePath, Throwable err) {
        makeDirectory(filePath);
        String logPath = timestampedPathDefault(filePath, ".war");
        File newFile = new File(logPath);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(newFile, true);
            OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
            BufferedWriter bw = new BufferedWriter(writer);
            String stack = Log.getStackTraceString(err);
            bw.write(stack);
            bw.flush();
            bw.close();
        } catch (Exception e) {
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
