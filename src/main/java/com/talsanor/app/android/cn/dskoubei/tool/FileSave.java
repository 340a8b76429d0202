/*
 * Reads a whole file from the app's private file storage into a string decoded as UTF-8.
 */
package com.talsanor.app.android.cn.dskoubei.tool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 读取应用files目录下保存的文本
 */
public class FileSave {

    /**
     * @return 文件内容，文件不存在时返回null
     */
    public static String getPost(Context context, String fileName) {
        try {
            FileInputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 1 KB chunks until the end of the stream.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing file and a read error both give null, so callers can't tell them apart.
            return null;
        }
    }
}
