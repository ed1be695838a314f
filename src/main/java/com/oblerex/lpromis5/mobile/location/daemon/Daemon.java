package com.oblerex.lpromis5.mobile.location.daemon;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs a native "daemon" binary from the app's private bin directory with the package name,
 * service class and interval, then saves the same command as daemon.sh.
 */
public class Daemon {

    /**
     * Intervals are in seconds and are passed as the -t argument.
     */
    public static final int INTERVAL_ONE_MINUTE = 60;
    public static final int INTERVAL_ONE_HOUR = 60 * 60;

    private static final String DAEMON_BIN_NAME = "daemon";
    private static final String DAEMON_SH_NAME = "daemon.sh";
    private static final String BIN_DIR_NAME = "bin";
    private static final String TAG = Daemon.class.getSimpleName();

    /**
     * waitFor blocks until the process exits; failures are only logged.
     */
    private static void start(Context context, String cmdString) {
        try {
            Process p = Runtime.getRuntime().exec(cmdString);
            p.waitFor();
        } catch (IOException e) {
            Log.e(TAG, "start daemon error: " + e.getMessage());
        } catch (InterruptedException e) {
            Log.e(TAG, "start daemon error: " + e.getMessage());
        }
    }

    public static void run(final Context context, Class<?> daemonServiceClazz, final int interval) {
        final String servicenName = daemonServiceClazz.getName();

        // This runs on a new thread because install, exec and waitFor all block.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String cmd = context.getDir(BIN_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath() + File.separator + DAEMON_BIN_NAME;
                StringBuilder cmdBuilder = new StringBuilder();
                cmdBuilder.append(cmd);
                cmdBuilder.append(" -p ");
                cmdBuilder.append(context.getPackageName());
                cmdBuilder.append(" -s ");
                cmdBuilder.append(servicenName);
                cmdBuilder.append(" -t ");
                cmdBuilder.append(interval);

                // The binary must be installed before start, or the command path has nothing to
                // run.
                Command.install(context, BIN_DIR_NAME, DAEMON_BIN_NAME);
                start(context, cmdBuilder.toString());

                File fileSH = new File(context.getDir(BIN_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath()
                        + File.separator + DAEMON_SH_NAME);
                // The script is written only once, so an existing daemon.sh keeps its old interval
                // and service.
                if (!fileSH.exists()) {
                    try {
                        fileSH.createNewFile();
                        String abspath = fileSH.getAbsolutePath();
                        // 写入sh脚步数据，并为脚本赋 予可执行权限
                        FileOutputStream out = new FileOutputStream(fileSH);
                        byte[] buff = cmdBuilder.toString().getBytes("UTF-8");
                        out.write(buff, 0, buff.length);
                        out.close();
                        Runtime.getRuntime().exec("chmod 0755 " + abspath).waitFor();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        }).start();
    }


}
