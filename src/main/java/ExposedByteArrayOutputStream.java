/*
 * Exposes a ByteArrayOutputStream's internal buffer and count; only the first getCount() bytes
 * hold written data.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream
extends ByteArrayOutputStream {
    public ExposedByteArrayOutputStream(int initialSize) {
        super(initialSize);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }

    public final int getCount() {
        return this.count;
    }
}
