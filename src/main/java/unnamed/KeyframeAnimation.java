/*
 * Loads one block of a binary keyframe scene into per-object int rows, draws those rows, and steps
 * their keys one tick at a time. The constructor hands the resource stream to parse, which does
 * several things: it fills tracks with one row per record, copies each row's header into
 * baseTracks for later restoring, and gathers each image record's image into frames; it also
 * registers records that carry an id in idIndex and lists rows with keys in animated. advance
 * writes values from the keys whose tick window holds time into the header slots, and when looping
 * it restores them through reset once time reaches duration. paint reads those slots as they
 * stand, so it shows the latest advance together with any setVisible or setProperty calls, and
 * drawText and drawTextLines place text inside a row's box read through getProperty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class KeyframeAnimation {

    /**
     * One int row per record of the block, in file order; slot 0 holds the record type byte. Image
     * rows (73, 105) keep x, y, rotation, frame index, raw flags and flags in slots 1 to 6, the
     * key count in 7 and keys from 8. Image-region rows (74, 106) keep x, y, rotation, frame index
     * and the source x, y, width and height in 1 to 8, flags in 9, key count in 10, keys from 11.
     * Shape rows (82, 83, 114, 115) keep x, y, width, height, colour and flags in 1 to 6, key
     * count in 7, keys from 8.
     */
    private int[][] tracks;
    /**
     * Header slots of each row as parsed: slots 0 to 6 for image and shape rows, 0 to 9 for
     * image-region rows, and null for rows of unknown type. reset copies them back over tracks
     * when a loop wraps, which undoes key, setVisible and setProperty changes on rows listed in
     * animated.
     */
    private int[][] baseTracks;
    /**
     * One image per image or image-region record, in record order; slot 4 of those rows indexes
     * this array, so two records naming the same image id still get separate entries.
     */
    private Image[] frames;
    /**
     * Added to a row's x and y when painting and when getProperty reports properties 1 and 2; the
     * stored slots themselves stay unchanged.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Maps an Integer id to the Integer row index. Only records of types 105, 106, 114 and 115
     * carry an id; when two records share one, the later put replaces the earlier, so the last
     * record wins.
     */
    private Hashtable idIndex = new Hashtable();
    /**
     * Read from the file header as signed 16-bit values before any block is skipped, so every
     * block of the same file reports the same size.
     */
    public int width;
    public int height;
    /**
     * Byte length of the record being parsed. It is a field, not a local, because parseKeys()
     * moves it past the key list, and parse() then adds it to obj to reach the next record.
     */
    private int cursor = 0;
    /**
     * Current tick, starting at 0; advance evaluates keys against it before moving it on by one.
     */
    private int time = 0;
    /**
     * Row indices of rows whose flags have value 2 set, each added once when its keys are parsed,
     * in file order; advance, applyInitialStates and reset visit only these rows.
     */
    private Vector animated = new Vector();
    public boolean looping = false;
    /**
     * Largest key end tick seen in the block, 0 when the block has no keys; advance wraps at this
     * tick when looping is set.
     */
    private int duration;

    public KeyframeAnimation(String fileName, int index) 
        throws IllegalArgumentException {
        
        // index picks which block of the file becomes this animation, 0 being the first. Reads
        // past the block end and stream errors surface as IllegalArgumentException from parse.
        InputStream in = ResourceManager.getResourceStream(fileName);
        // Passing true makes parse close the stream once the chosen block is read, before its
        // records are decoded.
        parse(index, new DataInputStream(in), true);
    }
    
    /**
     * Reads the file header, skips to block index, then decodes the block's records one at a time.
     * Each record's type byte selects how many fixed bytes it has and which slots they fill, and
     * cursor ends up holding the record's full length, keys included, so obj can step to the next
     * record. The result is tracks, baseTracks, frames, idIndex, animated and duration, after
     * which applyInitialStates fixes the starting visibility.
     */
    private void parse(int index, DataInputStream in, boolean close) 
        throws IllegalArgumentException {
        
        try {
            // The first five bytes are discarded. Width and height follow as signed big-endian
            // 16-bit values.
            //Leggo PayLoad
            in.skipBytes(3);
            in.skipBytes(1);
            in.readByte();
            
            //Dimensioni
            width = bytesToShort(in.readByte(), in.readByte());
            height = bytesToShort(in.readByte(), in.readByte());
            //Leggo frames
            int totalBytes = bytesToShort(in.readByte(), in.readByte());
            //Salto un agive numero di frames (Index)
            for (int i = 0; i < index; i++){
                // Each block is a 2-byte length, a 2-byte object count and length bytes of
                // records; having read the length, skipping length + 2 passes the count and the
                // records to reach the next length. With index 1 and a first length of 40, 42
                // bytes are skipped.
                in.skipBytes(totalBytes + 2);
                totalBytes = bytesToShort(in.readByte(), in.readByte());
            }
            // The object count sets how many records are decoded, while totalBytes bounds the
            // bytes they may use.
            int totalObjects = bytesToShort(in.readByte(), 
                    in.readByte());
            // readFully throws EOFException, an IOException, if the stream ends before totalBytes
            // bytes arrive.
            byte[] objects = new byte[totalBytes];
            in.readFully(objects);
            // Decoding below works on the byte array alone, so the stream is no longer needed from
            // here on.
            if (close)
                in.close();
            //Leggo tutti gli oggetti frame
            int obj = 0;
            // Images in the order their records appear; its size before each addElement becomes
            // that record's frame index.
            Vector imgs = new Vector();
            // One row per declared object. If the records end before totalObjects rows are built,
            // indexing past objects throws ArrayIndexOutOfBoundsException, which the catch below
            // turns into IllegalArgumentException.
            tracks = new int[totalObjects][];
            baseTracks = new int[totalObjects][];
            // obj is the start of the current record; each case sets cursor to that record's
            // length, and obj += cursor at the end of the loop body moves to the next one.
            for (int i = 0; i < totalObjects; i++){
                // The array holds signed bytes, so a type byte of 128 or more reads as negative
                // and falls to the default case.
                switch (objects[obj]) {
                    // Controllo Oggetti
                    case 73:
                    case 105: {
                        // Type 105 places a 2-byte id in bytes 8 and 9 and its flags in byte 10,
                        // giving an 11-byte fixed part; type 73 has no id, flags in byte 8 and a
                        // 9-byte fixed part. In both, cursor - 1 is the flags byte and cursor the
                        // key count byte.
                        if (objects[obj] == 105){
                            cursor = 11;
                            int id = bytesToShort(objects[obj + cursor - 3], 
                                                 objects[obj + cursor - 2]);
                            idIndex.put(new Integer(id), new Integer(i));
                        }
                        else
                            cursor = 9;
                        
                        int sezVal = 0;
                        // Flag value 2 means a key count byte and keys follow; each key takes 6
                        // slots, so a count of 3 adds 18 slots.
                        if ((objects[obj + cursor - 1] & 2) > 0)
                            sezVal = objects[obj + cursor] * 6;
                        
                        // Slots 0 to 6 hold the header and slot 7 the key count; rows without keys
                        // keep 0 there.
                        tracks[i] = new int[8 + sezVal];
                        tracks[i][0] = objects[obj];
                        tracks[i][1] = bytesToShort(objects[obj + 1], 
                                                      objects[obj + 2]);
                        tracks[i][2] = bytesToShort(objects[obj + 3],
                                                      objects[obj + 4]);
                        // Rotation byte read as 0 to 255 and passed on to drawAligned by paint.
                        tracks[i][3] = unsigned(objects[obj + 5]);
                        // The frame index equals the number of images collected so far, so it
                        // points at the image added just below.
                        tracks[i][4] = imgs.size();
                        int imgId = bytesToShort(objects[obj + 6],
                                                   objects[obj + 7]);
                        imgs.addElement(ResourceManager.getImage(imgId));
                        // Slot 5 keeps the raw flags; slot 6 is what paint, setVisible and
                        // visibility keys use. Value 1 hides a row and value 4 shows it, so OR-ing
                        // in 4 makes each parsed row start visible unless value 1 is set or a
                        // tick-0 visibility key clears value 4.
                        tracks[i][5] = objects[obj + cursor - 1];
                        tracks[i][6] = objects[obj + cursor - 1] | 4;
                        
                        // Copy of slots 0 to 6 that reset later restores; the key count and keys
                        // are left out.
                        baseTracks[i] = new int[7];
                        for (int j = 0; j < 7; j++){
                            baseTracks[i][j] = tracks[i][j];
                        }
                        
                        // parseKeys reads from obj + cursor and advances cursor past the keys, so
                        // the length later added to obj covers them.
                        if ((tracks[i][6] & 2) > 0)
                            parseKeys(objects, i, obj);
                        
                        break;
                    }
                    // Controllo Oggetti Immagine
                    case 74:
                    case 106: {
                        // Type 106 places its id in bytes 12 and 13 and flags in byte 14, a
                        // 15-byte fixed part; type 74 has flags in byte 12 and a 13-byte fixed
                        // part.
                        if (objects[obj] == 106) {
                            cursor = 15;
                            int id = bytesToShort(objects[obj + 12], 
                                                    objects[obj + 13]);
                            idIndex.put(new Integer(id), new Integer(i));
                        }
                        else
                            cursor = 13;
            
                        int sezVal = 0;
                        if ((objects[obj + cursor - 1] & 2) > 0)
                            sezVal = objects[obj + cursor] * 6;
                        // Ten header slots (0 to 9) plus the key count in slot 10.
                        tracks[i] = new int[11 + sezVal];
                        tracks[i][0] = objects[obj];
                        tracks[i][1] = bytesToShort(objects[obj + 1],
                                                      objects[obj + 2]);
                        tracks[i][2] = bytesToShort(objects[obj + 3],
                                                      objects[obj + 4]);
                        tracks[i][3] = unsigned(objects[obj + 5]);
                        tracks[i][4] = imgs.size();
                        int imgId = bytesToShort(objects[obj + 6],
                                                   objects[obj + 7]);
                        // Source rectangle x, y, width and height within the image, each an
                        // unsigned byte from 0 to 255.
                        tracks[i][5] = unsigned(objects[obj + 8]);
                        tracks[i][6] = unsigned(objects[obj + 9]);
                        tracks[i][7] = unsigned(objects[obj + 10]);
                        tracks[i][8] = unsigned(objects[obj + 11]);
                        imgs.addElement(ResourceManager.getImage(imgId));
                        // No raw-flags slot here: slot 9 holds the flags with value 4 set, and
                        // paint and setVisible use slot 9 for these rows.
                        tracks[i][9] = objects[obj + cursor - 1] | 4;
                        
                        // Copy of slots 0 to 9 for reset.
                        baseTracks[i] = new int[10];
                        for (int j = 0; j < 10; j++){
                            baseTracks[i][j] = tracks[i][j];
                        }
                        
                        // Keys are read here with the same 6-slot layout parseKeys uses, starting
                        // at slot 11 instead of 8. Types below 5 read two 16-bit values and type 6
                        // two bytes, while any other type, 5 included, reads no value bytes and
                        // leaves those slots at 0.
                        if ((tracks[i][9] & 2) > 0){
                            animated.addElement(new Integer(i));
                            tracks[i][10] = objects[obj + cursor];
                            cursor++;
                            // Example: one type 1 key after a 13-byte fixed part takes the count
                            // at byte 13, type at 14, values at 15 to 18, and start tick, end tick
                            // and last byte at 19 to 21, so cursor ends at 22.
                            for (int j = 0; j < tracks[i][10]; j++){
                                tracks[i][11 + j * 6] = objects[obj + cursor];
                                cursor++;
                                if (tracks[i][11 + j * 6] < 5){
                                    tracks[i][11 + j * 6 + 1] = bytesToShort(objects[obj + cursor],
                                        objects[obj + cursor + 1]);
                                    cursor += 2;
                                    tracks[i][11 + j * 6 + 2] = bytesToShort(objects[obj + cursor],
                                        objects[obj + cursor + 1]);
                                    cursor += 2;
                                }
                                else if (tracks[i][11 + j * 6] == 6){
                                    tracks[i][11 + j * 6 + 1] = objects[obj + cursor];
                                    cursor++;
                                    tracks[i][11 + j * 6 + 2] = objects[obj + cursor];
                                    cursor++;
                                }
                                // Start and end ticks are stored as signed bytes, so a tick byte
                                // above 127 reads as negative.
                                tracks[i][11 + j * 6 + 3] = objects[obj + cursor];
                                cursor++;
                                tracks[i][11 + j * 6 + 4] = objects[obj + cursor];
                                // Si dice die fine del key è la durata!
                                if (duration < tracks[i][11 + j * 6 + 4])
                                    duration = tracks[i][11 + j * 6 + 4];
                                cursor++;
                                tracks[i][11 + j * 6 + 5] = objects[obj + cursor];
                                cursor++;
                            }
                        }
                        
                        break;
                    }
                    // Controllo Forme
                    case 82:
                    case 83:
                    case 114:
                    case 115: {
                        
                        // Types 114 and 115 place their id in bytes 12 and 13 and flags in byte
                        // 14, a 15-byte fixed part; 82 and 83 have flags in byte 12 and a 13-byte
                        // fixed part.
                        if (objects[obj] == 114 || objects[obj] == 115){
                            cursor = 15;
                            int id = bytesToShort(objects[obj + cursor - 3],
                                                    objects[obj + cursor - 2]);
                            idIndex.put(new Integer(id), new Integer(i));
                        }
                        else
                            cursor = 13;
                        
                        int sezVal = 0;
                        if ((objects[obj + cursor - 1] & 2) > 0)
                            sezVal = objects[obj + cursor] * 6;
                        
                        tracks[i] = new int[8 + sezVal];
                        tracks[i][0] = objects[obj];
                        tracks[i][1] = bytesToShort(objects[obj + 1],
                                                      objects[obj + 2]);
                        tracks[i][2] = bytesToShort(objects[obj + 3],
                                                      objects[obj + 4]);
                        // Slots 3 and 4 are the width and height that paint hands to drawRect or
                        // fillRect, not a second corner.
                        tracks[i][3] = bytesToShort(objects[obj + 5],
                                                      objects[obj + 6]);
                        tracks[i][4] = bytesToShort(objects[obj + 7],
                                                      objects[obj + 8]);
                        // Bytes 9 to 11 become an opaque colour; for example 0x10 0x80 0xFF gives
                        // 0xFF1080FF.
                        tracks[i][5] = bytesToRgb(objects[obj + 9],
                                                    objects[obj + 10],
                                                    objects[obj + 11]);
                        // Flags with value 4 set go to slot 6, leaving slot 7 for the key count
                        // where parseKeys expects it.
                        tracks[i][6] = objects[obj + cursor - 1] | 4;
                        
                        baseTracks[i] = new int[7];
                        for (int j = 0; j < 7; j++){
                            baseTracks[i][j] = tracks[i][j];
                        }
                        if ((tracks[i][6] & 2) > 0)
                            parseKeys(objects, i, obj);
                        
                        break;
                    }
                    
                    // Errore Nel Decoder
                    default: {
                        // An unknown type byte consumes one byte and leaves the row {-1}, which
                        // paint skips; decoding resumes at the next byte, and the row still counts
                        // toward totalObjects.
                        cursor = 1;
                        tracks[i] = new int[1];
                        tracks[i][0] = -1;
                        break;
                    }
                }
                // cursor now holds the whole record length, fixed part and keys; for example, it
                // is 18 for a type 73 record with one type 1 key.
                obj += cursor;
            }
            
            // Runs with time still 0, so rows can start hidden before the first advance or paint.
            applyInitialStates();
            
            // Moves the images into an array for indexed access in paint.
            frames = new Image[imgs.size()];
            for (int i = 0; i < frames.length; i++){
                frames[i] = (Image) imgs.elementAt(i);
            }
            
        }
        catch (ArrayIndexOutOfBoundsException aob){
            // Reading past the end of objects, as with a record longer than the block, surfaces as
            // IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }
        catch (IOException io){
            // Stream errors, including EOFException from a short file, surface the same way.
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Reads the key list of an image or shape row whose key count sits at obj + cursor. Slot 7
     * takes the count, and each key fills six slots from slot 8: type, start value, end value,
     * start tick, end tick and a last byte. Types below 5 read two 16-bit values, type 5 two
     * 3-byte colours, type 6 two bytes and other types none. Example: one type 1 key after a
     * 9-byte fixed part reads bytes 9 to 17, leaving cursor at 18.
     */
    private void parseKeys(byte[] objects, int i, int obj) {
        
        // Callers test value 2 before calling, so this test passes there; the row is added to
        // animated here, once per row.
        if ((tracks[i][6] & 2) > 0){
            animated.addElement(new Integer(i));
            tracks[i][7] = objects[obj + cursor];
            cursor++;
            for (int j = 0; j < tracks[i][7]; j++){
                tracks[i][8 + j * 6] = objects[obj + cursor];
                cursor++;
                // Types 1 to 4 name the header slot they animate, so their values are 16-bit
                // coordinates, sizes or indices.
                if (tracks[i][8 + j * 6] < 5){
                    tracks[i][8 + j * 6 + 1] = bytesToShort(objects[obj + cursor],
                        objects[obj + cursor + 1]);
                    cursor += 2;
                    tracks[i][8 + j * 6 + 2] = bytesToShort(objects[obj + cursor],
                        objects[obj + cursor + 1]);
                    cursor += 2;
                }
                else if (tracks[i][8 + j * 6] == 5){
                    tracks[i][8 + j * 6 + 1] = bytesToRgb(objects[obj + cursor],
                        objects[obj + cursor + 1], objects[obj + cursor + 2]);
                    cursor += 3;
                    tracks[i][8 + j * 6 + 2] = bytesToRgb(objects[obj + cursor],
                        objects[obj + cursor + 1], objects[obj + cursor + 2]);
                    cursor += 3;
                }
                else if (tracks[i][8 + j * 6] == 6){
                    tracks[i][8 + j * 6 + 1] = objects[obj + cursor];
                    cursor++;
                    tracks[i][8 + j * 6 + 2] = objects[obj + cursor];
                    cursor++;
                }
                tracks[i][8 + j * 6 + 3] = objects[obj + cursor];
                cursor++;
                tracks[i][8 + j * 6 + 4] = objects[obj + cursor];
                // Si dice die fine del key è la durata!
                if (duration < tracks[i][8 + j * 6 + 4])
                    duration = tracks[i][8 + j * 6 + 4];
                cursor++;
                tracks[i][8 + j * 6 + 5] = objects[obj + cursor];
                cursor++;
            }
        }
    }

    //Metodi statici di supporto
    
    /** Converte un byte integer 8-bit intero unsigned. */
    private static int unsigned(byte b) {
        // For example, a byte of -1 gives 255 and -128 gives 128.
        return b & 0xFF;
    }
    
    private static int bytesToShort(byte high, byte low){
        // Big-endian signed 16-bit: 0x01 0x2C gives 300 and 0xFF 0xFE gives -2, the cast to short
        // supplying the sign.
        return (short) (((high & 0xff) << 8) + (low & 0xff));
    }
    
    private static int bytesToRgb(byte red, byte green, byte blue){
        // Green and blue are moved into 0 to 255 before shifting so a negative byte does not spill
        // into higher channels; alpha is fixed at 255.
        int grn = green;
        int blu = blue;
        if (grn < 0) grn += 256;
        if (blu < 0) blu += 256;
        return (255 << 24) + (red << 16) + (grn << 8) + blu;
    }
    
    private static int[] splitRgb(int color){
        // Returns red, green and blue as 0 to 255 from bits 16 to 23, 8 to 15 and 0 to 7;
        // 0xFF1080FF gives 16, 128, 255.
        int result[] = new int[3];
        result[0] = (color >> 16) & 0xFF;
        result[1] = (color >> 8) & 0xFF;
        result[2] = (color >> 0) & 0xFF;
        for (int i = 0; i < result.length; i++)
            if (result[i] < 0) result[i] += 256;
        return result;
    }
    
    //Metodi dell'oggetto
    
    /** Alteriamo l'offset di tutto l'oggetto */
    final public void setOffset(int x, int y) {
        // Only paint and getProperty apply the offset; the row slots keep their own coordinates,
        // so values given to setProperty are relative to the offset.
        offsetX = x;
        offsetY = y;
    }
    
    /** Disegna l'animazione a schermo */
    final public void paint(Graphics g) {
        
        // Rows are drawn in file order, so a later record paints over an earlier one where they
        // overlap.
        for (int i = 0; i < tracks.length; i++){
            switch (tracks[i][0]) { // If it is a visible element
                case 73:
                case 105: { // Image
                    int currentImage;
                    // Slot 4 can be rewritten by a type 4 key, so an index beyond frames skips the
                    // draw instead of failing.
                    if ((currentImage = tracks[i][4]) >= frames.length)
                        break;
                    int posx = tracks[i][1] + offsetX;
                    int posy = tracks[i][2] + offsetY;
                    int rot = tracks[i][3];
                    int acnw = frames[currentImage].getWidth();
                    int acnh = frames[currentImage].getHeight();
                    // Drawn only when flag value 1 is clear and value 4 is set; setVisible and
                    // visibility keys toggle value 4.
                    if ((tracks[i][6] & 1) <= 0 && ((tracks[i][6] & 4)) != 0){
                        // The whole image is drawn, source 0,0 with its own width and height, at
                        // the row position plus offset, with the rotation slot passed on.
                        ResourceManager.drawAligned(g,
                                frames[currentImage],
                                0, 0, acnw, acnh, rot, posx, posy, 0);
                    }
                    break;
                }
                
                case 74:
                case 106: {
                    int currentImage;
                    // Same visibility rule as image rows, read from slot 9; a frame index beyond
                    // frames also skips the draw.
                    if ((currentImage = tracks[i][4]) >= frames.length ||
                            (tracks[i][9] & 1) > 0 || (tracks[i][9] & 4) == 0
                            )
                        break;
                    int posx = tracks[i][1] + offsetX;
                    int posy = tracks[i][2] + offsetY;
                    int rot = tracks[i][3];
                    // Source rectangle inside the image, settable through setProperty 5 to 8.
                    int srcx = tracks[i][5];
                    int srcy = tracks[i][6];
                    int acnw = tracks[i][7];
                    int acnh = tracks[i][8];
                    ResourceManager.drawAligned(g,
                                frames[currentImage],
                                srcx, srcy,
                                acnw, acnh, rot, posx, posy, 0);
                    break;
                }
                // Forma
                case 114:
                case 115:
                case 82:
                case 83: {
                    // x2 and y2 hold width and height, not a corner.
                    int x1 = tracks[i][1];
                    int y1 = tracks[i][2];
                    int x2 = tracks[i][3];
                    int y2 = tracks[i][4];
                    int col = tracks[i][5];
                    
                    if ((tracks[i][6] & 1) <= 0 && ((tracks[i][6] & 4)) != 0){
                        // MIDP Graphics.setColor(int) ignores the top byte, so the alpha of 255
                        // added by bytesToRgb has no effect.
                        g.setColor(col);
                        // Types 82 and 114 draw an outline, 83 and 115 a filled box.
                        if (tracks[i][0] == 82 || tracks[i][0] == 114)
                            g.drawRect(x1 + offsetX, y1 + offsetY, x2, y2);
                        else
                            g.fillRect(x1 + offsetX, y1 + offsetY, x2, y2);
                    }
                    break;
                }
                // Rows of unknown type, {-1} included, draw nothing.
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Sets or clears value 4 in the flags slot that paint tests: slot 6 for types 105, 114 and
     * 115, slot 9 for 106. An id missing from idIndex makes get return null and the unboxing throw
     * NullPointerException. On rows listed in animated, a later visibility key or a loop reset can
     * override the change.
     */
    final public void setVisible(int id, boolean vis) {
        int tr = ((Integer) idIndex.get(new Integer(id))).intValue();
        boolean visible = vis;
        switch (tracks[tr][0]) {
            // Immagine
            case 105:
            case 114:
            case 115: {
                if (visible)
                    tracks[tr][6] |= 4;
                else
                    tracks[tr][6] &= ~4;
                break;
            }
            
            // Oggetto
            case 106: {
                if (visible)
                    tracks[tr][9] |= 4;
                else
                    tracks[tr][9] &= ~4;
                break;
            }
            // Virtual Frames
            case 108: {
                int ox = tracks[tr][1];
                if (visible)
                    tracks[tr][ox * 2 + 3] |= 4;
                else
                    tracks[tr][ox * 2 + 3] &= ~4;
                break;
            }
            case 97:
            case 98:
            case 116:
            case 117: {
                if (visible)
                    tracks[tr][8] |= 4;
                else
                    tracks[tr][8] &= ~4;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Writes header slot number property of the row with this id, so property numbers are slot
     * numbers; combinations not listed are ignored. An unknown id throws NullPointerException as
     * in setVisible. On animated rows an active key rewrites its slot on each advance, and a loop
     * reset restores baseTracks.
     */
    final public void setProperty(int id, int property, int value) {
        int tr = ((Integer) idIndex.get(new Integer(id))).intValue();
        switch (tracks[tr][0]) {
            // Frame Grande
            case 105:
            case 106: {
                switch (property){
                    case 1: case 2: case 3: {
                        // x, y and rotation for both image kinds. x and y are stored as given
                        // while getProperty adds offsetX and offsetY, so copying a value back from
                        // getProperty shifts it by the offset.
                        tracks[tr][property] = value;
                        break;
                    }
                    case 5: case 6: case 7: case 8: {
                        // Source rectangle slots exist only on type 106 rows; on type 105 slots 5
                        // to 8 hold flags and keys, so writes there are refused.
                        if (tracks[tr][0] != 106)
                            break;
                        tracks[tr][property] = value;
                        break;
                    }
                }
                break;
            }
            // Immagine
            case 115:
            case 114:
            case 97:
            case 98: {
                switch (property){
                    // For shape rows these are x, y, width, height and colour; paint uses only the
                    // colour's low 24 bits.
                    case 1: case 2: case 3: case 4: case 5: {
                        tracks[tr][property] = value;
                        break;
                    }
                    case 6: case 7: {
                        if (tracks[tr][0] != 98 && tracks[tr][0] != 97)
                            break;
                        tracks[tr][property] = value;
                        break;
                    }
                }
                break;
            }
            // Virtual Frames
            case 108: {
                switch (property){
                    case 5: {
                        tracks[tr][2 + tracks[tr][1] * 2] = value;
                        break;
                    }
                }
                break;
            }
            case 116:
            case 117: {
                switch (property){
                    case 5: {
                        tracks[tr][7] = value;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads header slot property of the row with this id; properties 1 and 2 include the offset,
     * so they are screen coordinates. Unsupported combinations return -1, which a caller cannot
     * tell apart from a slot that really holds -1. Unknown ids throw NullPointerException.
     */
    final public int getProperty(int id, int property) {
        int tr = ((Integer) idIndex.get(new Integer(id))).intValue();
        switch (tracks[tr][0]) {
            // Frame Grande
            case 105:
            case 106: {
                switch (property){
                    case 1: {
                        // For example, x 20 with offsetX 5 returns 25.
                        return tracks[tr][property] + offsetX;
                    }
                    case 2: {
                        return tracks[tr][property] + offsetY;
                    }
                    case 3: {
                        // Rotation, 0 to 255 as parsed; property 4, the frame index, is not
                        // readable here and falls through to -1.
                        return tracks[tr][property];
                    }
                    // The source rectangle in the image, of image-region rows only.
                    case 5: case 6: case 7: case 8: {
                        if (tracks[tr][0] == 106)
                            return tracks[tr][property];
                        break;
                    }
                }
                break;
            }
            // Immagine
            case 115:
            case 114:
            case 97:
            case 98: {
                switch (property){
                    case 1: {
                        return tracks[tr][property] + offsetX;
                    }
                    case 2: {
                        return tracks[tr][property] + offsetY;
                    }
                    case 3: case 4: case 5: {
                        return tracks[tr][property];
                    }
                    case 6: case 7: {
                        if (tracks[tr][0] != 98 && tracks[tr][0] != 97)
                            break;
                        return tracks[tr][property];
                    }
                }
                break;
            }
            // Virtual Frames
            case 108: {
                switch (property){
                    case 5: {
                        return tracks[tr][2 + tracks[tr][1] * 2];
                    }
                }
                break;
            }
            case 116:
            case 117: {
                switch (property){
                    case 5: {
                        return tracks[tr][7];
                    }
                }
                break;
            }
        }
        // Reached for every property and type combination not handled above.
        return -1;
    }
    
    /**
     * Evaluates one tick: for each row in animated, each key whose window holds time writes into
     * the header. Key types 1 to 4 interpolate the header slot of the same number, 5 interpolates
     * a colour, 6 sets visibility and 7 interpolates pairs of points. Then time moves on, or wraps
     * when looping.
     */
    final public void advance() {
        Enumeration e = animated.elements();
        while (e.hasMoreElements()){
            int i = ((Integer) e.nextElement()).intValue();
            // xvol is the row's first key slot, 8 for image and shape rows and 11 for image-region
            // rows; the key count sits just before it.
            int xvol = -1;
            switch (tracks[i][0]) {
                case 105: case 73:
                    xvol = 8;
                    break;
                case 106: case 74:
                    xvol = 11;
                    break;
                case 114: case 115: case 82: case 83:
                    xvol = 8;
                    break;
            }
            
            if (xvol != -1){
                int col = tracks[i][xvol - 1];
                int trj = 0;
                for (int j = 0, offset = 0; j < col; j++){
                    // nvb places the tick window; for the row types parse builds it stays 2, so
                    // the window reads slots 3 and 4 of each key, its start and end ticks.
                    int nvb = 2;
                    if (tracks[i][xvol + offset + 0] == 7){
                        nvb = ((tracks[i][0] == 108 || tracks[i][0] == 76) ? 
                            tracks[i][1] * 4 : (
                            (tracks[i][0] == 84 || tracks[i][0] == 116
                                || tracks[i][0] == 85 || tracks[i][0] == 117) ?
                            12 : 2));
                    }
                    // Only keys whose time range contains the current time
                    if (time >= tracks[i][xvol + offset + nvb + 1] &&
                        time <= tracks[i][xvol + offset + nvb + 2]){
                        // A key with ticks 10 to 20 is applied on ticks 10 through 20 inclusive,
                        // and its last written value stays once time passes 20.
                        switch (tracks[i][xvol + offset + 0]) {
                            case 6: {
                                // ed is the flags slot: 6 for image and shape rows, 9 for
                                // image-region rows.
                                int ed = 6;
                                switch (tracks[i][0]) {
                                    case 74: case 106:
                                        ed = 9;
                                        break;
                                    case 97: case 98:
                                    case 116: case 117:
                                    case 65: case 66: 
                                    case 84: case 85:
                                        ed = 8;
                                        break;
                                    case 108: case 76:
                                        ed = tracks[i][1] * 2 + 3;
                                        break;
                                }
                                // Whatever the tick, an end value of 1 sets value 4 (visible) and
                                // any other value clears it.
                                if (time <= tracks[i][xvol + offset + 4])
                                    if (tracks[i][xvol + offset + 2] == 1)
                                        tracks[i][ed] |= 1 << 2;
                                    else
                                        tracks[i][ed] &= ~(1 << 2);
                                else
                                    if (tracks[i][xvol + offset + 2] == 1)
                                        tracks[i][ed] |= 1 << 2;
                                    else
                                        tracks[i][ed] &= ~(1 << 2);
                                break;
                            }
                            case 7: {
                                // drop is the window length in ticks. For each of coord points (3
                                // for types 84, 85, 116 and 117, otherwise the value of slot 1),
                                // an x and y move linearly from the key's start to end values into
                                // header slots from rounds onward, in the same fixed-point form as
                                // types 1 to 4.
                                int drop = tracks[i][xvol + offset + 2 + nvb] -
                                        tracks[i][xvol + offset + 1 + nvb];
                                int coord;
                                int rounds;
                                if (tracks[i][0] == 84 || tracks[i][0] == 116
                                    || tracks[i][0] == 85 || tracks[i][0] == 117)
                                {
                                    coord = 3;
                                    rounds = 1;
                                }
                                else {
                                    coord = tracks[i][1];
                                    rounds = 2;
                                }
                                for (int k = 0; k < coord; k++){
                                    int jr = 100 *
                                        (tracks[i][xvol + offset + k * 4 + 3] -
                                        tracks[i][xvol + offset + k * 4 + 1]);
                                    int jt = 100 *
                                        (tracks[i][xvol + offset + k * 4 + 4] -
                                        tracks[i][xvol + offset + k * 4 + 2]);
                                    tracks[i][rounds + k * 2] =
                                        tracks[i][xvol + offset + k * 4 + 1] +
                                        (jr / drop) * (time - tracks[i][xvol + offset + 1 + nvb]) / 100;
                                    tracks[i][rounds + 1 + k * 2] =
                                        tracks[i][xvol + offset + k * 4 + 2] +
                                        (jt / drop) * (time - tracks[i][xvol + offset + 1 + nvb]) / 100;
                                }
                                break;
                            }
                            case 1: case 2:
                            case 3: case 4: {
                                // Fixed-point with two decimals: start value 10, end 50 and ticks
                                // 0 to 8 give de 4000 and de/dt 500, so tick 4 writes 30 and tick
                                // 8 writes 50. The per-tick step is truncated first, so 0 to 10
                                // over 3 ticks ends at 9. Equal start and end ticks make dt 0 and
                                // the division throw ArithmeticException.
                                int de = 100 * (tracks[i][xvol + offset + 2] - tracks[i][xvol + offset + 1]);
                                int dt = tracks[i][xvol + offset + 4] - tracks[i][xvol + offset + 3];
                                // The key type is the slot written: 1 x, 2 y, 3 rotation on image
                                // rows or width on shapes, 4 frame index on image rows or height
                                // on shapes.
                                tracks[i][tracks[i][xvol + offset + 0]] = 
                                        tracks[i][xvol + offset + 1] + (de / dt) * (time - tracks[i][xvol + offset + 3]) / 100;
                                break;
                            }
                            case 5: {
                                // ghs starts as the key type, 5, which is the colour slot of shape
                                // rows.
                                int ghs = tracks[i][xvol + offset + 0];
                                switch (tracks[i][0]) {
                                    case 108: case 76:
                                        ghs = tracks[i][1] * 2 + 2;
                                        break;
                                    case 84: case 116:
                                    case 85: case 117:
                                        ghs = 7;
                                        break;
                                }
                                int dt = tracks[i][xvol + offset + 4] -
                                         tracks[i][xvol + offset + 3];
                                int[] sc = splitRgb(tracks[i][xvol + offset + 1]);
                                int[] ec = splitRgb(tracks[i][xvol + offset + 2]);
                                int delR = 100 * (ec[0] - sc[0]);
                                int delG = 100 * (ec[1] - sc[1]);
                                int delB = 100 * (ec[2] - sc[2]);
                                // Each channel uses the same fixed-point form: red 0 to 200 over
                                // ticks 0 to 10 gives 100 at tick 5.
                                int r = sc[0] + (delR / dt) * (time - tracks[i][xvol + offset + 3]) / 100;
                                int g = sc[1] + (delG / dt) * (time - tracks[i][xvol + offset + 3]) / 100;
                                int b = sc[2] + (delB / dt) * (time - tracks[i][xvol + offset + 3]) / 100;
                                // The channels go back together as an opaque colour in the target
                                // slot.
                                tracks[i][ghs] = bytesToRgb((byte) r, (byte) g, (byte) b);
                                break;
                            }
                        }
                    }
                    // Se devo saltare di tanto
                    if (tracks[i][xvol + offset + 0] == 7)
                        offset += (tracks[i][0] == 84 || tracks[i][0] == 116
                                || tracks[i][0] == 85 || tracks[i][0] == 117) ?
                            16 : tracks[i][1] * 4 + 4;
                    else
                        offset += 6;
                }
            }
        }
        // With looping set, once time reaches duration the header slots are restored and time goes
        // back to 0. The tick is then evaluated again at 0, so time ends at 1. Without looping, or
        // with a duration of 0, time keeps growing, keys stop matching once it passes their end
        // time, and slots keep their last values.
        if (looping && duration > 0 && time >= (duration)){
            // reset then runs with time at 0, as applyInitialStates did after parse.
            time = 0;
            reset();
            // Headers are restored first so values from keys whose window does not include tick 0
            // start over rather than keeping their end-of-loop values.
            advance();
        }
        else
            time++;
    }
    
    /**
     * Applies visibility keys placed at tick 0 before any advance, so a row can be hidden from the
     * first paint; without this each parsed row would start with value 4 set. Only type 6 keys
     * whose start and end ticks are both 0 are applied here.
     */
    private void applyInitialStates() {
        Enumeration e = animated.elements();
        while (e.hasMoreElements()){
            int i = ((Integer) e.nextElement()).intValue();
            int xvol = -1;
            switch (tracks[i][0]) {
                case 105: case 73:
                    xvol = 8;
                    break;
                case 106: case 74:
                    xvol = 11;
                    break;
                case 114: case 115: case 82: case 83:
                    xvol = 8;
                    break;
            }
            
            if (xvol != -1){
                // col is the key count stored just before the first key.
                int col = tracks[i][xvol - 1];
                for (int j = 0, offset = 0; j < col; j++){
                    int nvb = 2;
                    if (tracks[i][xvol + 0] == 7){
                        nvb = ((tracks[i][0] == 108 || tracks[i][0] == 76) ? 
                            tracks[i][1] * 4 : (
                            (tracks[i][0] == 84 || tracks[i][0] == 116
                                || tracks[i][0] == 85 || tracks[i][0] == 117) ?
                            12 : 2));
                    }
                    
                    if (tracks[i][xvol + offset + 0 + nvb + 1] == 0 &&
                        tracks[i][xvol + offset + 0 + nvb + 2] == 0){
                        switch (tracks[i][xvol + offset + 0]) {
                            
                            case 6: {
                                int ed = 6;
                                switch (tracks[i][0]) {
                                    case 74: case 106:
                                        ed = 9;
                                        break;
                                    case 97: case 98:
                                    case 116: case 117:
                                    case 65: case 66: 
                                    case 84: case 85:
                                        ed = 8;
                                        break;
                                    case 108: case 76:
                                        ed = tracks[i][1] * 2 + 3;
                                        break;
                                }
                                
                                if (time <= tracks[i][xvol + offset + 0 + 4])
                                    if (tracks[i][xvol + offset + 0 + 2] == 1)
                                        tracks[i][ed] |= 1 << 2;
                                    else
                                        tracks[i][ed] &= ~(1 << 2);
                                else
                                    if (tracks[i][xvol + offset + 0 + 2] == 1)
                                        tracks[i][ed] |= 1 << 2;
                                    else
                                        tracks[i][ed] &= ~(1 << 2);
                                break;
                            }
                                
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores each animated row's header slots from baseTracks and reapplies the tick-0
     * visibility keys; advance calls it when a loop wraps.
     */
    private void reset() {
        Enumeration e = animated.elements();
        while (e.hasMoreElements()){
            int i = ((Integer) e.nextElement()).intValue();
            int xvol = -1;
            // bvol is the number of header slots restored: 7 for image and shape rows, 10 for
            // image-region rows and 0 for other types, so the key count and keys are left as they
            // are.
            int bvol = 0;
            switch (tracks[i][0]) {
                case 105: case 73:
                    xvol = bvol = 8;
                    bvol -= 1;
                    break;
                case 106: case 74:
                    bvol = 10;
                    xvol = 11;
                    break;
                case 114: case 115: case 82: case 83:
                    bvol = xvol = 8;
                    bvol -= 1;
                    break;
            }
           
            // Example: a type 105 row gets slots 0 to 6 back, which includes the flags in slot 6,
            // so an earlier setVisible call on that row is undone here.
            System.arraycopy(baseTracks[i], 0, tracks[i], 0, bvol);
            
            if (xvol != -1){
                int col = tracks[i][xvol - 1];
                for (int j = 0, offset = 0; j < col; j++){
                    int nvb = 2;
                    if (tracks[i][xvol + 0] == 7){
                        nvb = ((tracks[i][0] == 108 || tracks[i][0] == 76) ? 
                            tracks[i][1] * 4 : (
                            (tracks[i][0] == 84 || tracks[i][0] == 116
                                || tracks[i][0] == 85 || tracks[i][0] == 117) ?
                            12 : 2));
                    }
                    
                    // Same tick-0 visibility rule as applyInitialStates.
                    if (tracks[i][xvol + offset + 0 + nvb + 1] == 0 &&
                        tracks[i][xvol + offset + 0 + nvb + 2] == 0){
                        switch (tracks[i][xvol + offset + 0]) {
                            
                            case 6: {
                                int ed = 6;
                                switch (tracks[i][0]) {
                                    case 74: case 106:
                                        ed = 9;
                                        break;
                                    case 97: case 98:
                                    case 116: case 117:
                                    case 65: case 66: 
                                    case 84: case 85:
                                        ed = 8;
                                        break;
                                    case 108: case 76:
                                        ed = tracks[i][1] * 2 + 3;
                                        break;
                                }
                                
                                if (time <= tracks[i][xvol + offset + 0 + 4])
                                    if (tracks[i][xvol + offset + 0 + 2] == 1)
                                        tracks[i][ed] |= 1 << 2;
                                    else
                                        tracks[i][ed] &= ~(1 << 2);
                                else
                                    if (tracks[i][xvol + offset + 0 + 2] == 1)
                                        tracks[i][ed] |= 1 << 2;
                                    else
                                        tracks[i][ed] &= ~(1 << 2);
                                break;
                            }
                                
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Places txt inside the box of row objs. Properties 1 and 2 give the screen position, 3 the
     * width and 4 the height; this layout holds for shape rows. The mode bits are the Graphics
     * anchors: HCENTER centres and RIGHT right-aligns horizontally, VCENTER centres and BOTTOM
     * bottom-aligns vertically. A shape at x 10 with width 100 and mode 1 gives x = 60.
     */
    final public void drawText(Graphics g, int objs, int mode, String txt, int id)
    {
        // getProperty adds offsetX and offsetY to the position, so x and y here are screen
        // coordinates; an id missing from idIndex throws NullPointerException.
        int left = getProperty(objs, 1);
        int top = getProperty(objs, 2);
        int boxHeight = getProperty(objs, 4);
        int boxWidth = getProperty(objs, 3);
        int x = left;
        int y = top;
        if ((mode & Graphics.HCENTER) != 0)
            x = left + boxWidth / 2;
        else if((mode & Graphics.RIGHT) != 0)
            x = left + boxWidth;
        if ((mode & Graphics.VCENTER) != 0)
            y = top + boxHeight / 2;
        else if((mode & Graphics.BOTTOM) != 0)
            y = top + boxHeight;
        ResourceManager.getFont(id).drawString(txt, x,
                                                    y, mode, g);
    }
    
    // Draws a range of lines aligned inside the bounds of an object
    final public void drawTextLines(Graphics g, int objs, int mode, String[] strings, int stri, int line, int id)
    {
        // Draws up to line strings starting at index stri, stacked inside the row's box. The block
        // height is computed first so the whole block can be aligned, and then each line is drawn
        // below the previous one.
        BitmapFont f = ResourceManager.getFont(id);
        
        int left = getProperty(objs, 1);
        int top = getProperty(objs, 2);
        int boxHeight = getProperty(objs, 4);
        int boxWidth = getProperty(objs, 3);
        int x = left;
        int y = top;
        
        if (stri + line >= strings.length)
            line = strings.length - stri;
        
        // Block height is the line heights plus a gap of getSize between lines; height 10, size 2
        // and 3 lines give 34.
        int len = f.getHeight() * line + (line - 1) * f.getSize();
        
        // BOTTOM wins over VCENTER and RIGHT over HCENTER here, the reverse of drawText. With a
        // box at top 0 of height 100 and BOTTOM, y starts at 76 and the lines fall at 76, 88 and
        // 100, so the last y equals the box bottom.
        if ((mode & Graphics.BOTTOM) != 0)
            y = top + boxHeight - len + f.getHeight();
        else if((mode & Graphics.VCENTER) != 0) 
            y = top + (boxHeight - len + f.getHeight()) / 2;
        if((mode & Graphics.RIGHT) != 0)
            x = left + boxWidth;
        else if ((mode & Graphics.HCENTER) != 0) 
            x = left + boxWidth / 2;
        // The loop also stops at the end of the array, so a stri past the end draws nothing.
        for (int i = stri; i < strings.length && i < stri + line; i++){
            f.drawString(strings[i], x, y, mode, g);
            y += f.getHeight() + f.getSize();
        }
    }
    
}
