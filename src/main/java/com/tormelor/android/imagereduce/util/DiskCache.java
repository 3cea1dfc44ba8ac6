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

/**
 * Disk-backed least-recently-used cache with one file per key under directory, each holding a
 * header followed by the raw data. Public methods are synchronized, and the private helpers assume
 * the caller already holds the lock.
 */
public class DiskCache
        implements Marker {

    private final File directory;
    private final int maxSize;
    private final int appVersion;

    // Access-ordered, so iteration starts with the least recently used entry
    private final Map entries;
    /**
     * Sum of the sizes recorded in entries, kept in step by putEntry, removeEntry and trimToSize.
     */
    private long size;
    private boolean initialized;

    // Evicts entries until the incoming data fits below 90% of the limit
    private void trimToSize(int i)
    {
        // Eviction only starts once the new data would reach the limit. With maxSize 1000, size
        // 950 and i 100 the total is 1050, so entries go until size drops below 800. If the map
        // empties first, the loop simply ends.
        if(size + (long)i >= (long)maxSize)
        {
            for(Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();)
            {
                EntryHeader entryheader = (EntryHeader)((Map.Entry)iterator.next()).getValue();
                if(getFile(entryheader.key).delete())
                    size -= entryheader.size;
                iterator.remove();
                if(size + (long)i < (float)maxSize * 0.9F)
                    break;
            }

        }
    }

    /**
     * Replacing a key adds only the difference: an old 300 and a new 500 raise size by 200.
     */
    private void putEntry(String s, EntryHeader entryheader)
    {
        if(!entries.containsKey(s))
        {
            size += entryheader.size;
        } else
        {
            EntryHeader entryheader1 = (EntryHeader)entries.get(s);
            size += entryheader.size - entryheader1.size;
        }
        entries.put(s, entryheader);
    }

    /**
     * Little-endian, so the first byte read is the lowest: bytes 01 00 00 00 give 1. A stream
     * ending mid-value throws EOFException.
     */
    static int readInt(InputStream inputstream)
            throws IOException
    {
        return 0 | readUnsignedByte(inputstream) << 0 | readUnsignedByte(inputstream) << 8 | readUnsignedByte(inputstream) << 16 | readUnsignedByte(inputstream) << 24;
    }

    private static int readUnsignedByte(InputStream inputstream)
            throws IOException
    {
        int i = inputstream.read();
        if(i == -1)
            throw new EOFException();
        else
            return i;
    }

    /**
     * Same little-endian order as readInt over eight bytes, matching writeLong.
     */
    static long readLong(InputStream inputstream)
            throws IOException
    {
        return 0L | ((long)readUnsignedByte(inputstream) & 255L) << 0 | ((long)readUnsignedByte(inputstream) & 255L) << 8 | ((long)readUnsignedByte(inputstream) & 255L) << 16 | ((long)readUnsignedByte(inputstream) & 255L) << 24 | ((long)readUnsignedByte(inputstream) & 255L) << 32 | ((long)readUnsignedByte(inputstream) & 255L) << 40 | ((long)readUnsignedByte(inputstream) & 255L) << 48 | ((long)readUnsignedByte(inputstream) & 255L) << 56;
    }

    /**
     * The length prefix is an eight-byte count of UTF-8 bytes, cast to int before the buffer is
     * allocated.
     */
    static String readString(InputStream inputstream)
            throws IOException
    {
        return new String(readBytes(inputstream, (int)readLong(inputstream)), "UTF-8");
    }

    /**
     * Loops because read may return fewer bytes than asked. A stream ending early throws
     * IOException with both counts, and an i of 0 yields an empty array.
     */
    private static byte[] readBytes(InputStream inputstream, int i)
            throws IOException
    {
        byte abyte0[] = new byte[i];
        int j = 0;
        while(j < i)
        {
            int k = inputstream.read(abyte0, j, i - j);
            if(k == -1)
                break;
            j += k;
        }
        if(j != i)
        {
            throw new IOException((new StringBuilder("Expected ")).append(i).append(" bytes, read ").append(j).append(" bytes").toString());
        } else
        {
            return abyte0;
        }
    }

    /**
     * Lowest byte first, so readInt reads the value back unchanged.
     */
    static void writeInt(OutputStream outputstream, int i)
            throws IOException
    {
        outputstream.write(0xff & i >> 0);
        outputstream.write(0xff & i >> 8);
        outputstream.write(0xff & i >> 16);
        outputstream.write(0xff & i >> 24);
    }

    static void writeLong(OutputStream outputstream, long l)
            throws IOException
    {
        outputstream.write((int)(l >>> 0) & 0xff);
        outputstream.write((int)(l >>> 8) & 0xff);
        outputstream.write((int)(l >>> 16) & 0xff);
        outputstream.write((int)(l >>> 24) & 0xff);
        outputstream.write((int)(l >>> 32) & 0xff);
        outputstream.write((int)(l >>> 40) & 0xff);
        outputstream.write((int)(l >>> 48) & 0xff);
        outputstream.write((int)(l >>> 56) & 0xff);
    }

    /**
     * The prefix counts encoded bytes, not chars, so "é" writes length 2.
     */
    static void writeString(OutputStream outputstream, String s)
            throws IOException
    {
        byte bytes[] = s.getBytes("UTF-8");
        writeLong(outputstream, bytes.length);
        outputstream.write(bytes, 0, bytes.length);
    }

    // File name made from the hash codes of both halves of the key
    private String hashKeyToFileName(String s)
    {
        // Odd lengths give the extra char to the second half. For "abcd", "ab" hashes to 3105 and
        // "cd" to 3169, so the file is named 31053169. A negative hash keeps its minus sign, and
        // different keys can share a name.
        int i = s.length() / 2;
        s = (new StringBuilder(String.valueOf(String.valueOf(s.substring(0, i).hashCode())))).append(String.valueOf(s.substring(i).hashCode())).toString();
        return s;
    }

    /**
     * Touches only the map, so the file stays on disk. An unknown key is ignored.
     */
    private void removeEntry(String s)
    {
        EntryHeader entryheader = (EntryHeader)entries.get(s);
        if(entryheader != null)
        {
            size -= entryheader.size;
            entries.remove(s);
        }
    }

    /**
     * i is the byte limit and j the version stamped on every put. Nothing is read from disk until
     * initialize.
     */
    public DiskCache(File file, int i, int j)
    {
        entries = new LinkedHashMap(16, 0.75F, true);
        size = 0L;
        initialized = false;
        directory = file;
        maxSize = i;
        appVersion = j;
    }

    /**
     * l is compared with the stored expiry, so a value equal to it still counts as live. A hit
     * moves the key to the most recently used end.
     */
    public synchronized ImageInfo get(String s, long l)
    {
        EntryHeader entryheader = (EntryHeader)entries.get(s);
        if(entryheader == null)
            return null;
        // Entries past their time are dropped
        if(l > entryheader.expiresAt)
        {
            remove(s);
            return null;
        }
        File file = getFile(s);
        CountingInputStream countinginputstream = null;
        try
        {
            countinginputstream = new CountingInputStream(new FileInputStream(file));
            // The header is read again only to find where the data starts: a 1026-byte file with a
            // 26-byte header leaves 1000 data bytes.
            EntryHeader.read(countinginputstream);
            byte abyte0[] = readBytes(countinginputstream, (int)(file.length() - (long)countinginputstream.bytesRead));
            // Version and expiry come from the in-memory header, not from the file.
            return entryheader.toValue(abyte0);
        }
        catch(IOException ioexception)
        {
            // Any read failure drops both the file and the entry.
            remove(s);
            return null;
        }
        finally
        {
            if(countinginputstream != null)
                try
                {
                    countinginputstream.close();
                }
                catch(IOException ioexception1)
                {
                    return null;
                }
        }
    }

    /**
     * Deletes every file in the directory, tracked or not. If the listing fails, only memory is
     * cleared.
     */
    public synchronized void clear()
    {
        File afile[] = directory.listFiles();
        if(afile != null)
        {
            int i = 0;
            for(int j = afile.length; i < j; i++)
                afile[i].delete();

        }
        entries.clear();
        size = 0L;
    }

    public synchronized void remove(String s)
    {
        getFile(s).delete();
        removeEntry(s);
    }

    public synchronized void put(String s, ImageInfo imageinfo)
    {
        // Must come before the EntryHeader below, which copies code into the header. This changes
        // the caller's object.
        imageinfo.code = appVersion;
        // Room is made for the data length only, and the header bytes are not counted.
        trimToSize(imageinfo.data.length);
        File file = getFile(s);
        FileOutputStream fileoutputstream = null;
        EntryHeader entryheader;
        try
        {
            fileoutputstream = new FileOutputStream(file);
            entryheader = new EntryHeader(s, imageinfo);
            entryheader.write(fileoutputstream);
            fileoutputstream.write(imageinfo.data);
            fileoutputstream.close();
            putEntry(s, entryheader);
        }
        catch(IOException ioexception)
        {
            // Closes and drops a partly written file. The map is updated only after a complete
            // write.
            if(fileoutputstream != null)
                try
                {
                    fileoutputstream.close();
                }
                catch(IOException ioexception1) { }
            file.delete();
        }
    }

    public File getFile(String s)
    {
        return new File(directory, hashKeyToFileName(s));
    }

    public synchronized void initialize()
    {
        // Set first so ensureInitialized never starts a second scan.
        initialized = true;
        if (!directory.exists())
        {
            directory.mkdirs();
        } else
        {
            // Listing order is unspecified, and it sets the initial eviction order.
            File af[] = directory.listFiles();
            if (af != null)
            {
                int i = 0;
                for (int j = af.length; i < j; i++)
                {
                    File file = af[i];
                    FileInputStream fileinputstream = null;
                    try
                    {
                        fileinputstream = new FileInputStream(file);
                        // The key comes from the header, not the file name. Files whose header
                        // fails to read or carries another version are deleted.
                        EntryHeader entryheader = EntryHeader.read(fileinputstream);
                        if (entryheader.version == appVersion)
                        {
                            // The size recorded here is the whole file, header included.
                            entryheader.size = file.length();
                            putEntry(entryheader.key, entryheader);
                        } else
                        if (file != null)
                        {
                            file.delete();
                        }
                    }
                    catch (IOException ioexception)
                    {
                        if (file != null)
                        {
                            file.delete();
                        }
                    }
                    finally
                    {
                        if (fileinputstream != null)
                        {
                            try
                            {
                                fileinputstream.close();
                            }
                            catch (IOException ioexception1) { }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazy entry point, so later calls do nothing.
     */
    public synchronized void ensureInitialized()
    {
        if(!initialized)
            initialize();
    }

}
