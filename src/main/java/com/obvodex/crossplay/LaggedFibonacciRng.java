package com.obvodex.crossplay;

/**
 * Either a byte array read through {@link ByteSource}, or a 521-word shift register
 * refilled by {@link #refill()}.
 */
public final class LaggedFibonacciRng implements ByteSource {
    public final Object state;
    public int size;

    public LaggedFibonacciRng() {
        // In this form state is an int[], so only refill applies. readAt casts state to byte[].
        this.state = new int[521];
    }

    public LaggedFibonacciRng(int size, byte[] state) {
        this.size = size;
        this.state = state;
    }

    @Override
    public boolean readAt(int count, long offset, byte[] buffer) {
        // Comparing count with size - offset avoids overflowing offset + count. For example, size
        // 10, offset 8 and count 3 is rejected.
        if (offset < 0 || offset > size || count > size - offset) {
            return false;
        }

        System.arraycopy((byte[]) state, (int) offset, buffer, 0, count);
        return true;
    }

    /**
     * Refills the shift register: each word is XORed with the word 32 places before it,
     * the first 32 words with the last 32.
     */
    public void refill() {
        // 489 + 31 = 520, so the first 32 words pair with the last 32 words.
        for (int index = 0; index < 32; index++) {
            ((int[]) state)[index] ^= ((int[]) state)[index + 489];
        }

        // This runs in place and in order, so each word uses the value of index - 32 as already
        // updated in this pass.
        for (int index = 32; index < 521; index++) {
            ((int[]) state)[index] ^= ((int[]) state)[index - 32];
        }
    }
}
