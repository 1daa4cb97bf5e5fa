package com.garlevel.face;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把 raw 中的模型文件复制到 ll_model 目录；复制失败时返回 null
 */
public class FileUtil {

    /**
     * Returns the ll_model path only when all three copies succeed. Existing files are overwritten
     * on every call.
     */
    public static String getRawFilePath(Context context, int lbpId, int haarId, int labId) {
        File dir = context.getDir("ll_model", Context.MODE_PRIVATE);
        // & rather than &&, so every model is still copied after an earlier copy fails.
        boolean copied = copyRaw(context, lbpId, new File(dir, "lbpcascade_frontalface.xml"))
                & copyRaw(context, haarId, new File(dir, "haarcascade_frontalface_alt2.xml"))
                & copyRaw(context, labId, new File(dir, "lab.traineddata"));
        return copied ? dir.getPath() : null;
    }

    private static boolean copyRaw(Context context, int id, File target) {
        // Only IOException is caught. An unknown raw id throws out of this method.
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LLog.i("FileUtil", "copy model failed: " + target.getName() + " " + e);
            target.delete();//不留下不完整的模型文件
            return false;
        }
    }
}
