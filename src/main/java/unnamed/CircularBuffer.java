package unnamed;

/**
 * A byte ring buffer. write takes no more than the free space and read no more than is available.
 */
final class CircularBuffer {

    private byte[] bytes;
    private int start = 0;
    private int count = 0;

    CircularBuffer(int capacity) {
        bytes = new byte[capacity];
    }

    final int capacity() {
        return bytes.length;
    }

    final int available() {
        return count;
    }

    final int read(byte[] dst, int offset, int length) {
        int n = Math.min(length, count);
        for (int i = 0; i < n; i++) {
            dst[offset + i] = bytes[(start + i) % bytes.length];
        }
        start = (start + n) % bytes.length;
        count -= n;
        return n;
    }

    final void write(byte[] src, int offset, int length) {
        int n = Math.min(length, bytes.length - count);
        for (int i = 0; i < n; i++) {
            bytes[(start + count + i) % bytes.length] = src[offset + i];
        }
        count += n;
    }

    final void clear() {
        start = 0;
        count = 0;
    }
}
