/*
 * Passes reads through to the wrapped stream and counts the bytes they actually return, so a
 * caller can tell how far parsing has advanced; end of stream adds nothing.
 */
package com.tormelor.android.imagereduce.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class CountingInputStream extends FilterInputStream
{

    CountingInputStream(InputStream in)
    {
        super(in);
        bytesRead = 0;
    }

    public int read()
            throws IOException
    {
        int b = super.read();
        if(b != -1)
            bytesRead = bytesRead + 1;
        return b;
    }

    public int read(byte[] buffer, int offset, int length)
            throws IOException
    {
        int count = super.read(buffer, offset, length);
        if(count != -1)
            bytesRead = bytesRead + count;
        return count;
    }

    /**
     * Only the two read overrides update this count; skip, mark and reset leave it unchanged.
     */
    int bytesRead;
}
