/*
 * Exposes the window from offset to offset+length of a FileChannel as an InputStream, reading at
 * absolute positions so the channel's own position is not moved; position here tracks progress and
 * the end of the window returns -1.
 */
package com.obvodex.crossplay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class FileChannelInputStream extends InputStream {
    public final FileChannel channel;
    public final long end;
    public long position;

    public FileChannelInputStream(FileChannel channel, long offset, long length) {
        this.channel = channel;
        position = offset;
        end = offset + length;
    }

    @Override public final int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
    }

    @Override public final int read(byte[] dest, int offset, int length) throws IOException {
        if (position >= end) return -1;
        // Requests are cut to the bytes left in the window; a short or -1 channel read is returned
        // as is, and position only advances on positive counts.
        int toRead = (int) Math.min(length, end - position);
        ByteBuffer buf = ByteBuffer.wrap(dest, offset, toRead);
        int read = channel.read(buf, position);
        if (read > 0) position += read;
        return read;
    }
}
