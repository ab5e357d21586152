/*
 * Starts a gdbserver executable, found at the given path, attached to this process and listening
 * on a TCP port, using a background thread so the caller does not block. The process is kept in a
 * static field so that a second launch is ignored. If the server has already exited, or keeps
 * running, the thread reads its combined stdout and stderr to the end of the stream, waits for the
 * real exit code, and logs the output line by line followed by that code.
 */
package com.drarovex.verde;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DebuggerSupport {
    private final static String TAG = "DebuggerSupport";

    public static void startGdbServer(final String path, final int port) {
        // mGDBProcess is set only inside the worker thread, once the process has started.
        if (mGDBProcess != null) {
            Log.d(TAG, "Attempting to start gdb server twice, ignoring second launch");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int pid = android.os.Process.myPid();
                        int ret = -1;
                        ProcessBuilder builder = new ProcessBuilder();
                        // Example: path, port 5039 and pid 1234 run "path tcp:5039 --attach 1234",
                        // with stderr merged into the stream read below.
                        mGDBProcess = builder.command(path, "tcp:" + port, "--attach", "" + pid).redirectErrorStream(true).start();
                        try {
                            // exitValue throws IllegalThreadStateException while the process is
                            // alive, which leaves ret at -1.
                            ret = mGDBProcess.exitValue();
                            Log.d(TAG, "gdbserver failed with value " + ret);
                        } catch (IllegalThreadStateException e) {
                            // this is what we want... it means the process is still running
                            Log.d(TAG, "Started gdbserver on port " + port + " attached to pid " + pid);
                        }
                        // Entered both when the server is still running (-1) and when it failed
                        // with a non-zero code; in the running case the read loop blocks until
                        // gdbserver closes its output.
                        if (ret != 0) {
                            InputStream out = mGDBProcess.getInputStream();
                            byte[] buffer = new byte[1024];
                            String merged = "";
                            int len;
                            // read returns -1 at end of stream, which ends the loop.
                            while ((len = out.read(buffer, 0, buffer.length)) > 0) {
                                merged += new String (buffer, 0, len);
                            }
                            // Replaces the -1 placeholder with the real exit code once the output
                            // has ended.
                            ret = mGDBProcess.waitFor();
                            for (final String str : merged.split("\\n")) {
                                Log.d(TAG, str);
                            }
                            out.close();
                        }
                        Log.d(TAG, "gdb server exited with code " + ret);
                    } catch (final IOException e) {
                        Log.e(TAG, "IOException failed to start/run gdbserver");
                    } catch (final InterruptedException e) {
                        Log.e(TAG, "gdbserver output was interrupted");
                    }
                }
            }).start();
        }
    }

    /**
     * Static, so the once-only check applies across all calls in the process.
     */
    private static Process mGDBProcess = null;
}
