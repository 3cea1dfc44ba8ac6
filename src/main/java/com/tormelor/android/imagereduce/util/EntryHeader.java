/*
 * Holds the per-entry metadata DiskCache indexes and writes it at the start of each cache file: a
 * fixed marker int, the key as a length-prefixed UTF-8 string, the version int and the expiry
 * long, all low byte first. size is kept in memory only and set by the caller.
 */
package com.tormelor.android.imagereduce.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class EntryHeader
{

    private EntryHeader()
    {
    }

    public EntryHeader(String key, ImageInfo info)
    {
        this.key = key;
        size = info.data.length;
        version = info.code;
        expiresAt = info.timestamp;
    }

    public static EntryHeader read(InputStream in)
            throws IOException
    {
        EntryHeader header = new EntryHeader();
        // Marker at the start of every cache file
        if(DiskCache.readInt(in) != 0x20131122)
            throw new IOException();
        header.key = DiskCache.readString(in);
        header.version = DiskCache.readInt(in);
        header.expiresAt = DiskCache.readLong(in);
        return header;
    }

    public ImageInfo toValue(byte[] data)
    {
        ImageInfo info = new ImageInfo();
        info.data = data;
        info.code = version;
        info.timestamp = expiresAt;
        return info;
    }

    /**
     * Reports a write error as false instead of throwing; the flush pushes the header out before
     * the caller appends data.
     */
    public boolean write(OutputStream out)
    {
        try
        {
            DiskCache.writeInt(out, 0x20131122);
            DiskCache.writeString(out, key);
            DiskCache.writeInt(out, version);
            DiskCache.writeLong(out, expiresAt);
            out.flush();
        }
        catch(IOException e)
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
