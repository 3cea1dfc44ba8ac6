package com.tormelor.android.imagereduce.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts only bytes actually delivered, so get can tell where the header ends. End of stream adds
 * nothing, and skip() is not counted.
 */
class CountingInputStream extends FilterInputStream
{

    CountingInputStream(InputStream inputstream)
    {
        super(inputstream);
        bytesRead = 0;
    }

    public int read()
            throws IOException
    {
        int i = super.read();
        if(i != -1)
            bytesRead = bytesRead + 1;
        return i;
    }

    public int read(byte abyte0[], int i, int j)
            throws IOException
    {
        i = super.read(abyte0, i, j);
        if(i != -1)
            bytesRead = bytesRead + i;
        return i;
    }

    int bytesRead;
}
