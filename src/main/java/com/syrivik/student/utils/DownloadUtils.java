/*
 * Downloads a URL into a fixed folder on external storage and skips URLs whose file already
 * exists. The file is named by the MD5 of the URL with a .pdf or .png suffix. A failed download
 * deletes the partial file and retries through writeFileFailed, which keeps a static counter
 * shared by all calls.
 */
package com.syrivik.student.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtils {
    /**
     * Shared by every URL and every thread. It is decremented on each failure and reset to 3 once
     * it runs out.
     */
    private static int reDownloadMax = 3; // 下载失败重新下载数


    /**
     * 根据URL下载文件
     */
    public static void download(String downUrl) {
        if (!TextUtils.isEmpty(downUrl)) {
            File file = null;
            try {
                // 定义存放的路径和文件名，文件名为URL的MD5加文件后缀
                String fileName = "/mnt/sdcard/ClassroomApp/Lessons/" + MD5Utils.string2md5(downUrl) + (downUrl.endsWith(".pdf")?".pdf":".png");
                file = new File(fileName);
                // 判断是否已经下载，看sdcard中是否有这个文件
                if (!file.exists()) {
                    writeFile(downUrl, fileName);
                }
            } catch (Exception e) {
                // A partly written file would pass the check above on the retry: it goes first.
                if (file != null) file.delete();
                writeFileFailed(downUrl, e);
            }
        }
    }


    /**
     * 文件下载失败或写入失败递归调用
     */
    private static void writeFileFailed(String downUrl, Exception e) {
        try {
            // With the counter at 3, failures 1 and 2 retry and the third resets the counter and
            // gives up, so one URL is tried at most three times in a row.
            if (--reDownloadMax <= 0) {
                reDownloadMax = 3;
                return;
            } else {
                // 下载失败，重新下载，直到下载次数为三次为止
                download(downUrl);
            }
            // 将失败原因的堆栈写入字符串
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
        } catch (Exception e1) {
            Log.e("DownloadUtils", "writeFileFailed：" + e1.getLocalizedMessage());
        }
    }

    private static void writeFile(String downUrl, String fileName) throws Exception {

        URL url = new URL(downUrl);
        URLConnection conn = url.openConnection();

        // Only the connect timeout is set. Reads use the connection's default timeout.
        conn.setConnectTimeout(10000);
        InputStream is = conn.getInputStream();
        byte bs[] = new byte[1024];
        int len;

        OutputStream os = new FileOutputStream(fileName);
        // Copies the stream in 1 KB chunks until read returns -1 at the end of the stream.
        while ((len = is.read(bs)) != -1) {
            os.write(bs, 0, len);
        }
        os.close();
        is.close();
    }
}
