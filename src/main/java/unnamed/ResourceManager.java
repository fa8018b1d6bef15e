/*
 * Serves images, bitmap fonts, language text, map grids and saved scores from jar resources and
 * the device record store, all through static state. Class initialization reads the indexes of
 * a.dat and b.dat first, and those offsets size the two image caches that getImage fills on
 * demand. Ids below 6000 become image data by wrapping an a.dat entry in pngHeader and pngTrailer.
 * Ids from 6000 copy an a.dat image and overwrite the bytes after its pltMarker with palette bytes
 * from a b.dat record. Both paths read through readEntry, which keeps one archive stream open so
 * forward reads need not reopen it, and the release methods null cache slots before requesting
 * garbage collection.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Central resource provider. Loads and caches all game assets: images from
 * dat archives, fonts, text strings, saved data from RMS, and matrix data.
 */
public final class ResourceManager
{
    /**
     * Font files indexed by the id passed to getFont; fonts holds the loaded BitmapFont for each
     * index at the same position, null until first requested.
     */
    private static final String[] fontFiles = new String[]
    {
        "fontTitle.mff",
        "fontText.mff",
        "fontNumeric.mff"
    };
    private static final BitmapFont[] fonts = new BitmapFont[fontFiles.length];

    /**
     * Every id here is below 6000, so getImage resolves each to slot id - 5000 of imagesFrom5000,
     * for example 5012 to slot 12; loadImages sorts the array it is given in place, so passing
     * this array reorders it.
     */
    public static final int[] preloadImageIds = new int[]
    {
        5000, 5012, 5001, 5013, 5009, 5002, 5008,
        5010, 5005, 5011, 5006, 5019, 5007
    };

    public static final int[] extraImageIds = new int[]
    {
        5021, 5018
    };

    /**
     * State of the one archive stream that readEntry keeps open: which file it reads and the
     * position just past the last entry read, counted from the end of that file's header;
     * streamCached stays false until the first successful read.
     */
    private static InputStream dataStream = null;
    private static String cachedName = "";
    private static long cachedPosition = 0;
    private static boolean streamCached = false;

    /**
     * Static initializers run in textual order, and readHeaderSize assigns aOffsets as a side
     * effect; aOffsets has no initializer of its own, so that value survives and is in place
     * before imagesFrom5000 is sized below.
     */
    private static int aHeaderSize = readHeaderSize("a.dat");
    private static int[] aOffsets;
    /**
     * Bytes put in front of every a.dat entry by readImageBytes, with pngTrailer appended after
     * it, so archive entries hold only the bytes between the two.
     */
    private static byte[] pngHeader = new byte[]
    {
        (byte)137, (byte)80, (byte)78, (byte)71,
        (byte)13, (byte)10, (byte)26, (byte)10,
        (byte)0, (byte)0, (byte)0, (byte)13,
        (byte)73, (byte)72, (byte)68, (byte)82
    };
    private static byte[] pngTrailer = new byte[]
    {
        (byte)0, (byte)0, (byte)0, (byte)0,
        (byte)73, (byte)69, (byte)78, (byte)68,
        (byte)174, (byte)66, (byte)96, (byte)130
    };
    /**
     * Byte run that loadPaletteImage searches for in a base image; the palette bytes from b.dat
     * are written starting right after its last byte.
     */
    public static final byte[] pltMarker = new byte[]
    {
        80, 76, 84, 69
    };
    /**
     * Same side effect as for a.dat: the table byte at the start of each file selects the array to
     * fill, so a.dat must carry table 0 and b.dat table 1 for both caches below to get a size.
     */
    private static int bHeaderSize = readHeaderSize("b.dat");
    private static int[] bOffsets;

    /**
     * One slot per archive entry: index id - 5000 for a.dat images and id - 6000 for palette
     * variants built from b.dat records.
     */
    private static final Image[] imagesFrom5000 = new Image[aOffsets.length];
    private static final Image[] imagesFrom6000 = new Image[bOffsets.length];

    /**
     * Name passed to loadLanguage, set only after its strings were read; getHelpSection builds its
     * file path from it.
     */
    private static String langName;
    public static String[] langStrings;
    public static int[] volumeNameIds = new int[] { 7, 8, 9, 10 };
    /**
     * Indexed by openTextReader's suffixIndex: 0 picks the strings file and 1 the help file, so
     * language lang gives lang.txt and lang_help.txt.
     */
    private static String[] textSuffixes = new String[]
    {
        ".txt",
        "_help.txt"
    };
    /**
     * Start and end line for each help section; each end marker is the next section's start
     * marker, so section 1 covers the lines between .. and ... for example.
     */
    private static final String[][] sectionMarkers = new String[][]
    {
        { ".", ".." },
        { "..", "..." },
        { "...", "...." }
    };

    /**
     * Row index to level number; getTilesetId subtracts one from the level to index tilesetIds,
     * and formatLevel pads it to two digits.
     */
    public static final int[] levelNumbers = new int[]
    {
        1, 2, 3
    };
    public static final int[] tilesetIds = new int[]
    {
        5004, 5023, 6001
    };

    /**
     * Saved values read and written by loadSavedData and saveData; bestTime stays -1 until a
     * record is loaded, which formatTime shows as --:--.
     */
    public static int bestTime = -1;
    public static String savedName = "";
    public static String savedCode = "";

    public static InputStream getResourceStream(String path)
    {
        // The leading slash resolves the path from the jar root; Class.getResourceAsStream returns
        // null for a missing resource.
        return MIDletController.getInstance().getClass().getResourceAsStream("/" + path);
    }

    /** Sorts the given image ids and loads each of them into the cache. */
    public static void loadImages(int[] imageIds)
    {
        // Sorting in place changes the caller's array; ascending ids keep reads in a.dat moving
        // forward when entry offsets grow with the id, which lets readEntry skip ahead on its open
        // stream instead of reopening the file.
        sortInts(imageIds);
        for (int i = 0; i < imageIds.length; i++)
        {
            getImage(imageIds[i]);
        }
    }

    /** Loads a cached image by id. */
    public static Image getImage(int id)
    {
        int idx;
        Image image = null;
        // Ids below 6000 map to the a.dat cache and all others to the palette cache; an id past
        // the end of either table gives null, and ids must be 5000 or more because smaller ones
        // give a negative index.
        if (id < 6000)
        {
            idx = id - 5000;
            if (idx < imagesFrom5000.length)
            {
                // Loaded on first request and kept until a release method clears the slot.
                if (imagesFrom5000[idx] == null)
                {
                    imagesFrom5000[idx] = loadImage(id);
                }
                image = imagesFrom5000[idx];
            }
        }
        else
        {
            idx = id - 6000;
            if (idx < imagesFrom6000.length)
            {
                if (imagesFrom6000[idx] == null)
                {
                    // loadPaletteImage returns null when its base image lacks pltMarker; the slot
                    // then stays null and every later call repeats the load.
                    imagesFrom6000[idx] = loadPaletteImage(id);
                }
                image = imagesFrom6000[idx];
            }
        }
        return image;
    }

    /** Loads an image by id without caching it. */
    public static Image getImageUncached(int id)
    {
        int idx;
        Image image = null;
        if (id < 6000)
        {
            idx = id - 5000;
            if (idx < imagesFrom5000.length)
            {
                // Same id mapping and range checks as getImage, but each call builds a new Image
                // and leaves the cache slots untouched, so a cached copy for the same id is
                // neither used nor replaced.
                image = loadImage(id);
            }
        }
        else
        {
            idx = id - 6000;
            if (idx < imagesFrom6000.length)
            {
                image = loadPaletteImage(id);
            }
        }
        return image;
    }

    private static Image loadImage(int id)
    {
        // readImageBytes takes the archive index, so 5003 reads a.dat entry 3, and
        // Image.createImage decodes the wrapped bytes.
        byte[] imageData = readImageBytes(id - 5000);
        return Image.createImage(imageData, 0, imageData.length);
    }

    private static Image loadPaletteImage(int id)
    {
        int position = -1;
        int headerOffset = 0;
        // b.dat record layout: four bytes of base image id, high byte first, followed by the
        // palette bytes; id 6002 reads bOffsets entry 2.
        byte[] recordData = readEntry("b.dat", bOffsets[id - 6000], bHeaderSize);
        // Assembles the big-endian id; bytes 0x00 0x00 0x13 0x8C give 5004, the a.dat image whose
        // bytes are copied.
        int baseId = recordData[0] & 255;
        baseId <<= 8;
        baseId |= recordData[1] & 255;
        baseId <<= 8;
        baseId |= recordData[2] & 255;
        baseId <<= 8;
        baseId |= recordData[3] & 255;
        // readImageBytes returns a fresh array, so patching it below leaves the base image, which
        // may also sit in imagesFrom5000, unchanged.
        byte[] imageData = readImageBytes(baseId - 5000);

        // Scans for the first run of the pltMarker bytes, counting matched bytes in headerOffset;
        // position ends one past the marker's last byte, or stays -1 if no run is found.
        for (int i = 0; i < imageData.length; i++)
        {
            if (imageData[i] == pltMarker[headerOffset])
            {
                headerOffset++;
                if (headerOffset == pltMarker.length)
                {
                    position = i + 1;
                    break;
                }
            }
            else
            {
                headerOffset = 0;
            }
        }

        if (position != -1)
        {
            // replace the palette data of the base image with the record's palette
            for (int i = 0; i < recordData.length - 4; i++)
            {
                // Overwrites recordData.length - 4 bytes in place, so the image keeps its length;
                // the record must not hold more palette bytes than remain after the marker.
                imageData[position + i] = recordData[i + 4];
            }
            return Image.createImage(imageData, 0, imageData.length);
        }
        return null;
    }

    public static void releaseImage(int id)
    {
        // Uses the same id mapping as getImage; an id past the table's end is ignored, and garbage
        // collection is requested either way.
        int idx = 0;

        if (id < 6000)
        {
            idx = id - 5000;
        }
        else
        {
            idx = id - 6000;
        }
        if (id < 6000)
        {
            if (idx < imagesFrom5000.length)
            {
                imagesFrom5000[idx] = null;
            }
        }
        else if (idx < imagesFrom6000.length)
        {
            imagesFrom6000[idx] = null;
        }
        collectGarbage();
    }

    public static void releaseAllImages()
    {
        // Clears every slot of both caches; images a caller still references stay alive, only the
        // cache's references are dropped.
        for (int i = 0; i < imagesFrom5000.length; i++)
        {
            imagesFrom5000[i] = null;
        }
        for (int i = 0; i < imagesFrom6000.length; i++)
        {
            imagesFrom6000[i] = null;
        }
        collectGarbage();
    }

    /** Releases all cached images except those listed in keepIds. */
    public static synchronized void releaseImagesExcept(int[] keepIds)
    {
        // A slot is kept when some keepIds entry minus 5000 equals its index, so keeping 5012
        // keeps slot 12; the second loop does the same with 6000 for the palette cache.
        for (int i = 0; i < imagesFrom5000.length; i++)
        {
            boolean release = true;
            for (int k = 0; k < keepIds.length; k++)
            {
                if (keepIds[k] - 5000 == i)
                {
                    release = false;
                    break;
                }
            }
            if (release)
            {
                imagesFrom5000[i] = null;
            }
        }
        for (int i = 0; i < imagesFrom6000.length; i++)
        {
            boolean release = true;
            for (int k = 0; k < keepIds.length; k++)
            {
                if (keepIds[k] - 6000 == i)
                {
                    release = false;
                    break;
                }
            }
            if (release)
            {
                imagesFrom6000[i] = null;
            }
        }
        collectGarbage();
    }

    /** Requests garbage collection several times to free loaded resources. */
    public static void collectGarbage()
    {
        // System.gc is only a request, so repeating it gives the runtime more chances to free the
        // images and fonts just released.
        for (int i = 0; i < 5; i++)
        {
            System.gc();
        }
    }

    public static BitmapFont getFont(int id)
    {
        // Loads lazily from fontFiles[id]; id must be 0 to 2, the size of fontFiles.
        if (fonts[id] == null)
        {
            fonts[id] = new BitmapFont(fontFiles[id]);
        }
        return fonts[id];
    }

    public static void releaseFont(int id)
    {
        if (fonts[id] != null)
        {
            // unload is called on the font before the cached reference is dropped; the next
            // getFont for this id builds a new BitmapFont.
            fonts[id].unload();
            fonts[id] = null;
        }
        collectGarbage();
    }

    public static void releaseAllFonts()
    {
        for (int i = 0; i < fonts.length; i++)
        {
            if (fonts[i] != null)
            {
                fonts[i].unload();
                fonts[i] = null;
            }
        }
        collectGarbage();
    }

    /**
     * Converts the anchor into a top-left corner, skips the draw when that rectangle misses the
     * clip area, and then draws with TOP | LEFT since the position is already adjusted; RIGHT is
     * checked before HCENTER and BOTTOM before VCENTER, so the first wins if both are set.
     */
    public static void drawAligned(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        int result;

        if ((anchor & Graphics.RIGHT) != 0)
        {
            // Right anchoring puts the last pixel column at x: x = 100 with width 20 gives 81, so
            // the region spans 81 to 100, while centering gives 100 - 10 = 90.
            result = x - (width - 1);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            result = x - width / 2;
        }
        else
        {
            result = x;
        }
        x = result;
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            result = y - (height - 1);
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            result = y - height / 2;
        }
        else
        {
            result = y;
        }
        y = result;
        // Edges that only touch count as overlapping, so a region ending where the clip starts is
        // still passed on; the check only saves the call, since drawRegion clips on its own.
        if (!rectsOverlap(x, y, width, height, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()))
        {
            return;
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static boolean overlaps1D(int a, int aLen, int b, int bLen)
    {
        // Inclusive on both ends: a = 0 with length 10 against b = 10 passes, since 0 <= 10 + bLen
        // and 10 >= 10.
        if (a <= b + bLen)
        {
            return (a + aLen >= b);
        }
        return false;
    }

    private static boolean rectsOverlap(int ax, int ay, int aW, int aH, int bx, int by, int bW, int bH)
    {
        // Overlap needs both the horizontal and the vertical spans to pass overlaps1D.
        if (overlaps1D(ax, aW, bx, bW))
        {
            return overlaps1D(ay, aH, by, bH);
        }
        return false;
    }

    private static void sortInts(int[] arr)
    {
        // Null and empty arrays are left alone, since quickSort reads the middle element without
        // checking the range.
        if (arr != null && arr.length > 0)
        {
            quickSort(arr, 0, arr.length - 1);
        }
    }

    /**
     * Sorts arr[lo..hi] in place around the value at the middle index: iLo moves right past values
     * below the pivot, hiBound moves left past values above it, and out-of-order pairs are
     * swapped. k and j track the last index taken into the lower part and the first taken into the
     * upper part, and the method recurses on lo..k and j..hi when each holds more than one
     * element.
     */
    private static void quickSort(int[] arr, int lo, int hi)
    {
        int iLo = lo;
        int hiBound = hi;
        int pivot;
        int left;
        int right;

        int i = (iLo + hiBound) / 2;
        int j = hi + 1;
        int k = lo - 1;
        pivot = arr[i];
        while (k + 1 < j)
        {
            left = arr[iLo];
            boolean done;
            for (done = ((iLo < j) & (left < pivot)); done; done = ((iLo < j) & (left < pivot)))
            {
                k = iLo;
                iLo++;
                left = arr[iLo];
            }
            right = arr[hiBound];
            for (done = ((k <= hiBound) & (right > pivot)); done; done = ((k <= hiBound) & (right > pivot)))
            {
                j = hiBound;
                hiBound--;
                right = arr[hiBound];
            }
            // When the scans meet on one index, that element closes the lower part; otherwise a
            // pair with left >= right is swapped and both scans step past it.
            if (iLo == hiBound)
            {
                k = iLo;
            }
            else if (iLo < hiBound && left >= right)
            {
                arr[iLo] = right;
                arr[hiBound] = left;
                j = hiBound;
                k = iLo;
                iLo++;
                hiBound--;
            }
        }
        if (lo < k)
        {
            quickSort(arr, lo, k);
        }
        if (j < hi)
        {
            quickSort(arr, j, hi);
        }
    }

    private static void loadLanguage(String language) throws IOException
    {
        // Reads language + .txt; the reader is closed even when loadStrings throws, and langName
        // changes only after a complete read.
        Reader reader = openTextReader(language, 0);
        try
        {
            loadStrings(reader);
        }
        finally
        {
            reader.close();
        }
        langName = language;
    }

    public static void loadDefaultLanguage()
    {
        try
        {
            loadLanguage("lang");
        }
        catch (IOException e)
        {
            // A read failure surfaces as an unchecked RuntimeException that carries only the
            // message, not the original exception.
            throw new RuntimeException(e.getMessage());
        }
    }

    private static void loadStrings(Reader r) throws IOException
    {
        // Strings end at a line holding only a period, which is not stored; earlier lines become
        // langStrings[0], [1] and so on in file order, and blank lines are skipped by readLine so
        // they take no index.
        langStrings = readLinesUntil(".", r);
    }

    /**
     * which selects a section of the help file, 0 to 2, bounded by the sectionMarkers lines;
     * the marker lines themselves are not returned. Call this after loadDefaultLanguage, because
     * the path is built from langName. The file is reopened on every call, and null is returned on
     * IOException.
     */
    public static String[] getHelpSection(int which)
    {
        String[] sectionLines = null;
        try
        {
            // Opens langName + _help.txt, so with lang loaded this reads lang_help.txt.
            Reader r = openTextReader(langName, 1);
            try
            {
                sectionLines = readSection(sectionMarkers[which][0], sectionMarkers[which][1], r);
            }
            finally
            {
                r.close();
            }
            if (which == 0)
            {
                // Section 0's second line is trimmed and gets the MIDlet-Version attribute
                // appended after a colon, so that section needs at least two lines.
                sectionLines[1] =
                    sectionLines[1].trim() + ": " +
                        MIDletController.getInstance().getAppProperty("MIDlet-Version");
            }
        }
        catch (IOException e)
        {
            // sectionLines stays null
        }
        return sectionLines;
    }

    private static Reader openTextReader(String language, int suffixIndex) throws IOException
    {
        String path = language + textSuffixes[suffixIndex];
        InputStream stream = getResourceStream(path);
        // suffixIndex picks from textSuffixes; text is decoded as ISO-8859-1, one byte per
        // character, so the files are read without multi-byte encodings.
        Reader reader = new InputStreamReader(stream, "ISO-8859-1");
        return reader;
    }

    /** Reads the next non-empty line; at end of input returns what was read, possibly empty. */
    private static String readLine(Reader r) throws IOException
    {
        char[] c = new char[1];
        StringBuffer str = new StringBuffer();
        boolean eof = false;
        while (true)
        {
            int numRead = r.read(c, 0, 1);
            if (numRead == -1)
            {
                eof = true;
            }
            else if (c[0] != '\n' && c[0] != '\r')
            {
                str.append(c[0]);
                continue;
            }
            // A line break reached with nothing collected starts the loop again, so CR LF pairs
            // and blank lines produce no empty strings: a, CR LF, CR LF, b yields a and then b. At
            // end of input the text so far is returned, and later calls keep returning an empty
            // string.
            if (eof || !str.toString().equals(""))
            {
                return str.toString();
            }
        }
    }

    private static String[] readLinesUntil(String marker, Reader r) throws IOException
    {
        Vector lines = new Vector();
        // The marker line ends the list and is dropped; reading stops there, leaving the rest of
        // the reader unread.
        for (String line = readLine(r); line != null && !line.equals(marker); line = readLine(r))
        {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[] readSection(String startMarker, String endMarker, Reader r) throws IOException
    {
        // Lines are stored only after startMarker has been seen, so the start line itself is
        // skipped, and the loop stops at endMarker without storing it; lines before startMarker,
        // including earlier sections, are read and discarded.
        boolean recording = false;
        Vector lines = new Vector();
        for (String line = readLine(r); line != null && !line.equals(endMarker); line = readLine(r))
        {
            if (recording)
            {
                lines.addElement(line);
            }
            if (line.equals(startMarker))
            {
                recording = true;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Reads the best time, name and code from the "REXONA_DB" record store. */
    public static void loadSavedData()
    {
        RecordStore db = null;
        try
        {
            // Opened with create set, so a first run makes an empty store and nothing is loaded;
            // only record 1 is read, as int, UTF, UTF, the order saveData writes.
            db = RecordStore.openRecordStore("REXONA_DB", true);
            if (db.getNumRecords() > 0)
            {
                byte[] buf = db.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                bestTime = dis.readInt();
                savedName = dis.readUTF();
                savedCode = dis.readUTF();
                dis.close();
            }
        }
        catch (Exception e)
        {
            // The failure is printed and the fields keep their old values, except any already read
            // before the failure.
            e.printStackTrace();
        }
        finally
        {
            // The store is closed on every path once it was opened; errors while closing are
            // dropped.
            if (db != null)
            {
                try
                {
                    db.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
    }

    /** Persists the best time and name/code to the record store. */
    public static boolean saveData()
    {
        RecordStore db = null;
        boolean success = false;
        try
        {
            // The record is built in memory before the store is opened, as an int followed by two
            // modified-UTF strings, the layout loadSavedData reads back.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(bestTime);
            dos.writeUTF(savedName);
            dos.writeUTF(savedCode);
            byte[] buf = baos.toByteArray();
            dos.close();
            db = RecordStore.openRecordStore("REXONA_DB", true);
            // A non-empty store overwrites record 1; an empty one gets its first record through
            // addRecord, which RMS numbers 1, so later loads find it at that id.
            if (db.getNumRecords() > 0)
            {
                db.setRecord(1, buf, 0, buf.length);
            }
            else
            {
                db.addRecord(buf, 0, buf.length);
            }
            // Reached only when the write call returned; any exception leaves success false.
            success = true;
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            if (db != null)
            {
                try
                {
                    db.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
        return success;
    }

    private static byte[] readImageBytes(int id)
    {
        byte[] rawData = readEntry("a.dat", aOffsets[id], aHeaderSize);
        // id here is the a.dat index, not the 5000-based image id; with 16 header bytes and 12
        // trailer bytes, a 1000-byte entry yields 1028 bytes.
        byte[] result = new byte[pngHeader.length + rawData.length + pngTrailer.length];
        System.arraycopy(pngHeader, 0, result, 0, pngHeader.length);
        System.arraycopy(rawData, 0, result, pngHeader.length, rawData.length);
        System.arraycopy(pngTrailer, 0, result, pngHeader.length + rawData.length, pngTrailer.length);
        return result;
    }

    /** Reads a length-prefixed entry, reusing the open stream when reading forward in the same file. */
    private static byte[] readEntry(String fileName, long offset, int headerSize)
    {
        try
        {
            boolean openNew = true;
            // The open stream is reused only for the same file at or past the end of the last
            // entry read; an earlier entry, or the other archive, opens the file again from its
            // start.
            if (streamCached)
            {
                if (fileName.equals(cachedName) && offset >= cachedPosition)
                {
                    openNew = false;
                }
            }
            InputStream in;
            long pos;
            if (openNew)
            {
                in = getResourceStream(fileName);
                pos = 0L;
            }
            else
            {
                in = dataStream;
                pos = cachedPosition;
            }
            if (openNew)
            {
                // Offsets count from the end of the header, so a fresh stream skips both: offset
                // 200 with a 59-byte header skips 259 bytes.
                long skipSize = offset + headerSize;
                in.skip(skipSize);
            }
            else
            {
                // cachedPosition is also counted from the header's end, so the difference is the
                // gap between the previous entry's end and this one.
                in.skip(offset - pos);
            }
            // Four-byte length, high byte first, then that many bytes of entry data; readFully
            // throws at end of stream if fewer remain, which ends in the null return below.
            int length = in.read() & 255;
            length <<= 8;
            length |= in.read() & 255;
            length <<= 8;
            length |= in.read() & 255;
            length <<= 8;
            length |= in.read() & 255;
            byte[] data = new byte[length];
            new DataInputStream(in).readFully(data);
            // A newly opened stream replaces the cached one and the old stream is closed; a reused
            // stream is already in dataStream.
            if (openNew)
            {
                if (dataStream != null)
                {
                    dataStream.close();
                    dataStream = null;
                }
                cachedName = fileName;
                streamCached = true;
                dataStream = in;
            }
            // Next reusable position: offset plus the 4-byte length field plus the data, so offset
            // 200 with length 1000 gives 1204.
            cachedPosition = offset + length + 4;
            System.gc();
            return data;
        }
        catch (Exception ex)
        {
            System.gc();
            return null;
        }
    }

    /**
     * Header layout: 4 skipped bytes, one table byte, a two-byte big-endian entry count, then
     * count four-byte offsets; the returned size covers all of these, so 13 entries give 52 + 4 +
     * 1 + 2 = 59. A failure before the index bytes are read returns 0 and leaves the offset table
     * unset.
     */
    private static int readHeaderSize(String path)
    {
        int result = 0;
        InputStream in = null;
        ByteArrayInputStream index = null;
        DataInputStream indexDataStream = null;

        try
        {
            in = getResourceStream(path);
            in.skip(4L);
            byte whichTable = (byte)in.read();
            int count = in.read() & 255;
            count = count << 8 | in.read() & 255;
            byte[] indexBytes = new byte[count * 4];
            new DataInputStream(in).readFully(indexBytes);
            result = indexBytes.length + 4 + 1 + 2;
            index = new ByteArrayInputStream(indexBytes);
            indexDataStream = new DataInputStream(index);
            int i;
            // The table byte, not the file name, chooses the array to fill; a value other than 0
            // or 1 fills neither.
            if (whichTable == 0)
            {
                aOffsets = new int[count];
                for (i = 0; i < count; i++)
                {
                    aOffsets[i] = indexDataStream.readInt();
                }
            }
            if (whichTable == 1)
            {
                bOffsets = new int[count];
                for (i = 0; i < count; i++)
                {
                    bOffsets[i] = indexDataStream.readInt();
                }
            }
        }
        catch (Exception ex)
        {
            System.gc();
        }
        finally
        {
            // Each close has its own try so that a failing close does not skip the remaining ones.
            try
            {
                if (indexDataStream != null)
                {
                    indexDataStream.close();
                }
            }
            catch (IOException ex)
            {
                // ignore
            }
            try
            {
                if (index != null)
                {
                    index.close();
                }
            }
            catch (IOException ex)
            {
                // ignore
            }
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ex)
            {
                // ignore
            }
        }
        return result;
    }

    /** Returns the tile sheet image id for a given level-list row (0-based). */
    public static int getTilesetId(int rowIndex)
    {
        // levelNumbers are 1-based, hence the - 1: row 2 holds level 3 and gives tilesetIds[2],
        // 6001, a palette image id.
        int levelIndex = levelNumbers[rowIndex] - 1;
        return tilesetIds[levelIndex];
    }

    /** Returns a zero-padded level number string (e.g. "01", "10"). */
    public static String formatLevel(int rowIndex)
    {
        int level = levelNumbers[rowIndex];
        String s = String.valueOf(level);
        // Only single digits are padded; level 12 stays 12.
        if (level < 10)
        {
            s = "0" + s;
        }
        return s;
    }

    /** Creates a KeyframeAnimation from the given file name and id. */
    public static KeyframeAnimation createAnimation(String framesFile, int animId)
    {
        return new KeyframeAnimation(framesFile, animId);
    }

    /** Reads the map with the given index from an mmf file. */
    public static byte[][] readMatrix(String baseName, int index)
    {
        InputStream in = getResourceStream(baseName + ".mmf");
        byte[][] result = null;

        try
        {
            // The file starts with width and height as two-byte big-endian values, followed by
            // each map as width * height bytes, one row of x values per y.
            int mapWidth = in.read();
            mapWidth = mapWidth << 8 | in.read();
            int mapHeight = in.read();
            mapHeight = mapHeight << 8 | in.read();
            result = new byte[mapWidth][mapHeight];
            // Maps are stored back to back, so map 2 of a 20 by 15 file starts 2 * 300 = 600 bytes
            // after the size fields.
            in.skip(index * mapWidth * mapHeight);
            for (int y = 0; y < mapHeight; y++)
            {
                for (int x = 0; x < mapWidth; x++)
                {
                    // Stored row by row but returned as result[x][y]; a read past the end of input
                    // returns -1, which is stored as the byte -1.
                    result[x][y] = (byte)in.read();
                }
            }
        }
        catch (IOException e)
        {
            // result stays null
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
        return result;
    }

    /** Formats game steps as a mm:ss time string (12 steps = 1 second). */
    public static final String formatTime(int steps)
    {
        String s = null;
        if (steps > 0)
        {
            // Twelve steps per second: 1500 steps are 125 seconds, giving minutes 2 and seconds 5,
            // so 02:05; minutes are not capped, so 100 or more print three digits.
            int seconds = steps / 12 % 60;
            int minutes = steps / (12 * 60);
            s = (minutes < 10 ? "0" : "") + minutes +
                ":" +
                (seconds < 10 ? "0" : "") + seconds;
        }
        else
        {
            // Zero and negative counts, including the bestTime default of -1, show placeholders.
            s = "--:--";
        }
        return s;
    }

    /** Converts game steps to whole seconds. */
    public static final int toSeconds(int steps)
    {
        // Integer division truncates, so 23 steps give 1 second.
        return steps / 12;
    }
}
