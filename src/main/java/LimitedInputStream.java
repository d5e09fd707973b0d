/*
 * Wraps a stream so that at most length bytes can be read or skipped through it, with position
 * counting the bytes consumed so far.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * 元のストリームを最初の n バイトに制限するストリーム
 */
final class LimitedInputStream extends InputStream
{

    private final int length;
    private final InputStream source;
    private int position;

    public LimitedInputStream(InputStream source, long l)
	{
        this.source = source;
        length = (int)l;
    }

    public final int read()
	throws IOException
	{
        if (position >= length)
            return -1;
        int b = source.read();
        if (b >= 0)
            position++;
        return b;
    }

    public final int read(byte b[], int off, int length)
	throws IOException
	{
        if (position >= this.length)
            return -1;
        // Clamps the request to the bytes that remain: with a limit of 10, position 8 and a
        // request for 5, only 2 are read.
        if (position + length >= this.length)
			length = this.length - position;
        int i = source.read(b, off, length);
        if (i > 0)
            position += i;
        return i;
    }

    public final long skip(long l)
	throws IOException
	{
        if (l + position > length)
			l = length - position;
        // position advances by what the source actually skipped, which can be fewer bytes than
        // were asked for.
        l = source.skip(l);
        position = position + (int)l;
        return l;
    }

    public final int getPosition()
	{
        return position;
    }
}
