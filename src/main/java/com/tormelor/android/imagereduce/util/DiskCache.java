/*
 * Stores image bytes on disk, one file per key in a directory, with an in-memory index of headers
 * that tracks total bytes and recency. Each file is an EntryHeader followed directly by the raw
 * data, so get parses past the header with CountingInputStream to find where the data starts. The
 * index starts empty and only initialize fills it, scanning the directory and deleting files whose
 * header fails to parse or carries another version. put evicts least recently used entries, writes
 * the file, then indexes it. All public methods except getFile are synchronized.
 */
package com.tormelor.android.imagereduce.util;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskCache
        implements Marker {

    private final File directory;
    private final int maxSize;
    private final int appVersion;

    // Access-ordered, so iteration starts with the least recently used entry
    private final Map<String, EntryHeader> entries;
    /**
     * Sum of the size fields of indexed entries; putEntry and removeEntry keep it in step with the
     * map, and trimToSize lowers it as files are deleted.
     */
    private long size;
    private boolean initialized;

    // Evicts entries until the incoming data fits below 90% of the limit
    private void trimToSize(int dataSize)
    {
        // Eviction only starts once the new data would reach the limit. With maxSize 1000, size
        // 950 and dataSize 100 the total is 1050, so entries go until size drops below 800. If the
        // map empties first, the loop simply ends.
        if(size + dataSize >= maxSize)
        {
            for(Iterator<Map.Entry<String, EntryHeader>> iterator = entries.entrySet().iterator(); iterator.hasNext();)
            {
                EntryHeader header = iterator.next().getValue();
                if(getFile(header.key).delete())
                    size -= header.size;
                iterator.remove();
                if(size + dataSize < maxSize * 0.9F)
                    break;
            }

        }
    }

    /**
     * Adds or replaces an index entry and moves size by the difference: replacing a 300-byte entry
     * with a 500-byte one adds 200, while a new key adds its full size. The put also counts as an
     * access, so the key becomes the most recently used.
     */
    private void putEntry(String key, EntryHeader header)
    {
        if(!entries.containsKey(key))
        {
            size += header.size;
        } else
        {
            EntryHeader oldHeader = entries.get(key);
            size += header.size - oldHeader.size;
        }
        entries.put(key, header);
    }

    /**
     * Reads four bytes low byte first; Java evaluates the operands left to right, so bytes 0x01,
     * 0x02, 0x00, 0x00 give 0x0201, which is 513.
     */
    static int readInt(InputStream in)
            throws IOException
    {
        return readUnsignedByte(in) | readUnsignedByte(in) << 8 | readUnsignedByte(in) << 16 | readUnsignedByte(in) << 24;
    }

    /**
     * Turns end of stream into EOFException, so a truncated header fails instead of mixing -1 into
     * the assembled value.
     */
    private static int readUnsignedByte(InputStream in)
            throws IOException
    {
        int b = in.read();
        if(b == -1)
            throw new EOFException();
        else
            return b;
    }

    /**
     * Same low-byte-first order over eight bytes; each byte is widened to long before shifting,
     * since an int shifted by 32 would not move at all.
     */
    static long readLong(InputStream in)
            throws IOException
    {
        return (long)readUnsignedByte(in) | (long)readUnsignedByte(in) << 8 | (long)readUnsignedByte(in) << 16 | (long)readUnsignedByte(in) << 24 | (long)readUnsignedByte(in) << 32 | (long)readUnsignedByte(in) << 40 | (long)readUnsignedByte(in) << 48 | (long)readUnsignedByte(in) << 56;
    }

    static String readString(InputStream in)
            throws IOException
    {
        return new String(readBytes(in, (int)readLong(in)), "UTF-8");
    }

    /**
     * Loops because read may return fewer bytes than asked. A stream ending early throws
     * IOException with both counts, and a length of 0 yields an empty array.
     */
    private static byte[] readBytes(InputStream in, int length)
            throws IOException
    {
        byte[] bytes = new byte[length];
        int total = 0;
        while(total < length)
        {
            int count = in.read(bytes, total, length - total);
            if(count == -1)
                break;
            total += count;
        }
        if(total != length)
        {
            throw new IOException("Expected " + length + " bytes, read " + total + " bytes");
        } else
        {
            return bytes;
        }
    }

    /**
     * Writes the low byte first, the inverse of readInt. Shift binds tighter than &, so each line
     * masks the already shifted value.
     */
    static void writeInt(OutputStream out, int value)
            throws IOException
    {
        out.write(0xff & value);
        out.write(0xff & value >> 8);
        out.write(0xff & value >> 16);
        out.write(0xff & value >> 24);
    }

    static void writeLong(OutputStream out, long value)
            throws IOException
    {
        out.write((int)value & 0xff);
        out.write((int)(value >>> 8) & 0xff);
        out.write((int)(value >>> 16) & 0xff);
        out.write((int)(value >>> 24) & 0xff);
        out.write((int)(value >>> 32) & 0xff);
        out.write((int)(value >>> 40) & 0xff);
        out.write((int)(value >>> 48) & 0xff);
        out.write((int)(value >>> 56) & 0xff);
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count: a key of "é" is written as 2
     * followed by seven zero bytes, then its two bytes.
     */
    static void writeString(OutputStream out, String s)
            throws IOException
    {
        byte[] bytes = s.getBytes("UTF-8");
        writeLong(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    // File name made from the hash codes of both halves of the key
    private String hashKeyToFileName(String key)
    {
        // For an odd length the second half gets the extra character, so "abc" splits into "a" and
        // "bc". A negative hash code puts a minus sign in the name.
        int half = key.length() / 2;
        return String.valueOf(key.substring(0, half).hashCode()) + key.substring(half).hashCode();
    }

    private void removeEntry(String key)
    {
        EntryHeader header = entries.get(key);
        if(header != null)
        {
            size -= header.size;
            entries.remove(key);
        }
    }

    /**
     * maxSize is the byte limit and appVersion the version stamped on every put. Nothing is read
     * from disk until initialize.
     */
    public DiskCache(File directory, int maxSize, int appVersion)
    {
        entries = new LinkedHashMap<>(16, 0.75F, true);
        size = 0L;
        initialized = false;
        this.directory = directory;
        this.maxSize = maxSize;
        this.appVersion = appVersion;
    }

    /**
     * timestamp is compared with the stored expiry, so a value equal to it still counts as live.
     * A hit moves the key to the most recently used end.
     */
    public synchronized ImageInfo get(String key, long timestamp)
    {
        EntryHeader header = entries.get(key);
        if(header == null)
            return null;
        // Entries past their time are dropped
        if(timestamp > header.expiresAt)
        {
            remove(key);
            return null;
        }
        File file = getFile(key);
        CountingInputStream in = null;
        try
        {
            in = new CountingInputStream(new FileInputStream(file));
            EntryHeader.read(in);
            // Data length is the file length minus the header bytes consumed: a 1,040-byte file
            // with a 40-byte header yields 1,000 data bytes.
            byte[] data = readBytes(in, (int)(file.length() - in.bytesRead));
            return header.toValue(data);
        }
        catch(IOException e)
        {
            // A missing, unreadable or truncated file is deleted and removed from the index.
            remove(key);
            return null;
        }
        finally
        {
            if(in != null)
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    // A return inside finally replaces the result of the try, so a failing close
                    // yields null even after a good read.
                    return null;
                }
        }
    }

    /**
     * Deletes every file listed in the directory, indexed or not, then empties the index.
     * listFiles gives null when the directory is missing, which the check skips.
     */
    public synchronized void clear()
    {
        File[] files = directory.listFiles();
        if(files != null)
        {
            for(File file : files)
                file.delete();

        }
        entries.clear();
        size = 0L;
    }

    public synchronized void remove(String key)
    {
        getFile(key).delete();
        removeEntry(key);
    }

    public synchronized void put(String key, ImageInfo info)
    {
        // Stamps the cache's version onto the caller's object so the written header carries it and
        // initialize keeps the file on the next scan.
        info.code = appVersion;
        // Room is made before writing, counting only the data length, not the header bytes.
        trimToSize(info.data.length);
        File file = getFile(key);
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            EntryHeader header = new EntryHeader(key, info);
            header.write(out);
            out.write(info.data);
            out.close();
            putEntry(key, header);
        }
        catch(IOException e)
        {
            // Closes and drops a partly written file. The map is updated only after a complete
            // write.
            if(out != null)
                try
                {
                    out.close();
                }
                catch(IOException closeError) { }
            file.delete();
        }
    }

    public File getFile(String key)
    {
        return new File(directory, hashKeyToFileName(key));
    }

    public synchronized void initialize()
    {
        initialized = true;
        if (!directory.exists())
        {
            directory.mkdirs();
        } else
        {
            File[] files = directory.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    FileInputStream in = null;
                    try
                    {
                        in = new FileInputStream(file);
                        EntryHeader header = EntryHeader.read(in);
                        // Files from another version are deleted, so a new appVersion clears old
                        // entries on the next scan.
                        if (header.version == appVersion)
                        {
                            // Here size is the whole file length, header included, whereas put
                            // records the data length only.
                            header.size = file.length();
                            putEntry(header.key, header);
                        } else
                        if (file != null)
                        {
                            file.delete();
                        }
                    }
                    catch (IOException e)
                    {
                        if (file != null)
                        {
                            file.delete();
                        }
                    }
                    finally
                    {
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e) { }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls initialize only the first time; later calls return at once. Calling initialize
     * directly again rescans, and putEntry then adjusts size for keys already indexed.
     */
    public synchronized void ensureInitialized()
    {
        if(!initialized)
            initialize();
    }

}
