package com.obvodex.crossplay;

import android.app.Service;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

/** Voice service base; tells whether the process id recorded in
 *  {@code voice.state} is still alive. */
public abstract class VoiceStateService extends Service {

    public static boolean isVoiceRunning(Context ctx) {
        try {
            File st = new File(ctx.getFilesDir(), "voice.state");
            if (!st.isFile()) return false;
            // At most 16 bytes are read, which is enough for a decimal process id.
            byte[] buf = new byte[16];
            int n;
            FileInputStream in = new FileInputStream(st);
            try { n = in.read(buf); } finally { in.close(); }
            if (n <= 0) return false;
            String pid = new String(buf, 0, n, "US-ASCII").trim();
            // The id must be all digits before it is used in a /proc path. This only shows that
            // some process with that id exists.
            return pid.matches("\\d+") && new File("/proc/" + pid).exists();
        } catch (Throwable t) {
            // Any error counts as not running.
            return false;
        }
    }

    public static String tag = "";

}
