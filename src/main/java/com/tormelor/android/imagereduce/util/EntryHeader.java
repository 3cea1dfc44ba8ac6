package com.tormelor.android.imagereduce.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File layout is a 4-byte marker, the key as an 8-byte length plus UTF-8 bytes, a 4-byte version,
 * an 8-byte expiry, then the data. A key "ab" gives a 26-byte header. size is not stored in the
 * file.
 */
class EntryHeader
{

    private EntryHeader()
    {
    }

    /**
     * expiresAt is taken from timestamp, and get treats it as the last live moment.
     */
    public EntryHeader(String s, ImageInfo imageinfo)
    {
        key = s;
        size = imageinfo.data.length;
        version = imageinfo.code;
        expiresAt = imageinfo.timestamp;
    }

    public static EntryHeader read(InputStream inputstream)
            throws IOException
    {
        EntryHeader entryheader = new EntryHeader();
        // Marker at the start of every cache file
        if(DiskCache.readInt(inputstream) != 0x20131122)
            throw new IOException();
        entryheader.key = DiskCache.readString(inputstream);
        entryheader.version = DiskCache.readInt(inputstream);
        entryheader.expiresAt = DiskCache.readLong(inputstream);
        return entryheader;
    }

    public ImageInfo toValue(byte abyte0[])
    {
        ImageInfo imageinfo = new ImageInfo();
        imageinfo.data = abyte0;
        imageinfo.code = version;
        imageinfo.timestamp = expiresAt;
        return imageinfo;
    }

    /**
     * Returns false instead of throwing when writing fails.
     */
    public boolean write(OutputStream outputstream)
    {
        boolean flag;
        flag = false;
        try
        {
            DiskCache.writeInt(outputstream, 0x20131122);
            DiskCache.writeString(outputstream, key);
            DiskCache.writeInt(outputstream, version);
            DiskCache.writeLong(outputstream, expiresAt);
            outputstream.flush();
        }
        catch(IOException ioexception)
        {
            return false;
        }
        return true;
    }


    public long size;
    public String key;
    public long expiresAt;
    public int version;

}
