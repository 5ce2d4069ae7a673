package com.obvodex.crossplay;

import android.content.Intent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Random access over a file: a {@link RandomAccessFile} in mode 1, otherwise a {@link FileChannel}.
 */
public final class FileByteSource implements ByteSource {
    public final Object ref; // FileChannel or RandomAccessFile
    public final int mode; // 1 = random access file, otherwise channel

    public FileByteSource(int pm, Object h) {
        mode = pm;
        ref = h;
    }

    @Override
    public boolean readAt(int len, long off, byte[] out) throws IOException {
        int mode = this.mode;
        if (mode != 1) {
            boolean ok = false;
            FileChannel ch = (FileChannel) ref;
            ByteBuffer bb = ByteBuffer.wrap(out, 0, len);
            while (bb.hasRemaining()) {
                int n = ch.read(bb, off);
                if (n <= 0) {
                    return ok;
                }
                off += n;
            }
            ok = true;
            return ok;
        } else {
            RandomAccessFile raf = (RandomAccessFile) ref;
            raf.seek(off);
            raf.readFully(out, 0, len);
            return true;
        }
    }

    /** True between the first and the second code 9100 (hold-to-talk pressed). */
    public boolean pressed;

    /** Handles callback code 9100 on the launcher's friends list. */
    public void onCode(int code) {
        if (code == 9100) {
            LauncherActivity activity = ((LauncherActivity) ref).friends.activity;
            pressed = !pressed;
            try {
                activity.startService(new Intent(activity, VoiceStateService.class)
                        .setAction("com.obvodex.crossplay.PTT").putExtra("down", pressed));
            } catch (Throwable ignored) {
            }
        }
    }
}
