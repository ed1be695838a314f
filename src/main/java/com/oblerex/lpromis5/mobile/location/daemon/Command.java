package com.oblerex.lpromis5.mobile.location.daemon;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an executable shipped in the app's assets into one of its private directories.
 */
public class Command {

    private static final String TAG = Command.class.getSimpleName();

    /**
     * Copies the asset named fileName into context.getDir(dirName, Context.MODE_PRIVATE) and makes
     * the copy executable. Failures are only logged.
     */
    public static void install(Context context, String dirName, String fileName) {
        File file = new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
        try (InputStream in = context.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "install " + fileName + " error: " + e.getMessage());
            return;
        }
        file.setExecutable(true, false);
    }
}
