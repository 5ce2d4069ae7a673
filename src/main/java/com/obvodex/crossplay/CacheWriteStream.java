package com.obvodex.crossplay;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies the first bufferSize bytes aside to inspect the image header, while every byte still goes
 * to out. On a disc header that the slot refuses, the cached file is dropped and later writes are
 * ignored.
 */
public final class CacheWriteStream extends OutputStream {
    @Override
    public void close() throws IOException {
        // Once done, out has already been closed, so it is not closed again.
        if (!done) out.close();
    }

    @Override
    public void write(int value) throws IOException {
        // Single bytes take the array path so the header buffering still applies.
        write(new byte[]{(byte) value}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (done) return;
        if (!flushed) {
            // Only what fits in the buffer is copied; the full chunk is still written to out
            // below.
            int copied = Math.min(length, this.buffer.length - count);
            System.arraycopy(buffer, offset, this.buffer, count, copied);
            count += copied;
            // The header test runs once, when the buffer first fills. A stream shorter than the
            // buffer is never tested.
            if (count >= this.buffer.length) {
                flushed = true;
                // A plain disc image that the slot refuses ends this stream and drops its file.
                if (!(ContainerProbe.isExtendedCode(parent.source)
                        && ContainerProbe.isCsoHeader(count, this.buffer))
                        && LaunchConfig.detectImageFormat(this.buffer) == 0
                        && ContainerProbe.checkDiscHeader(parent.source, this.buffer) != null) {
                    if (parent.serial[0] == null) {
                        // The first refused stream sets the disc serial; later ones keep it.
                        parent.serial[0] = ContainerProbe.readDiscSerial(count, this.buffer);
                    }
                    done = true;
                    parent.rejected[index] = true;
                    out.close();
                    parent.files[index].delete();
                    parent.files[index] = null;
                    // Only the target slot stops the whole extraction; other slots just go silent.
                    if (slot == parent.target) throw new StopException();
                    return;
                }
            }
        }
        out.write(buffer, offset, length);
    }

    public final ImageSinkFactory parent;
    public final int index;
    public final OutputStream out;
    public final byte[] buffer;

    public int count;
    public boolean flushed;
    public boolean done;
    public final int slot;

    public CacheWriteStream(ImageSinkFactory parent, int index, BufferedOutputStream out, int slot) {
        this.parent = parent;
        this.index = index;
        this.out = out;
        this.slot = slot;
        this.buffer = new byte[parent.bufferSize];
    }
}
