import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    public static byte[] pixelBuffer = new byte[18588];
    public static int[] rgbBuffer;
    public static Image[] images = new Image[419];
    public static int[] imageTransforms = new int[419];
    public static int decodeWidth;
    public static int decodeHeight;
    public static int[] transformBuffer;
    public static boolean[] soundGroupLoaded;
    public static int currentSound;
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player eventPlayer, String event, Object eventData) {
        }
    };
    public static Player player;
    public static boolean soundReady = false;
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Font fontSystemSmall = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int cachedFontId = -1;
    public static int cachedFontTick = -1;
    public static Graphics cachedFontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 132;
    public static int clipHeight = 176;
    public static int stageTick;
    public static int elapsedMillis;
    public static int stageIndex;
    public static int stageStep;
    public static boolean stageFresh;
    public static int stageMode;
    public static boolean stageFlag;
    public static int sessionValue;
    public static int sessionCount;
    public static int stageCounter;
    public static int value1;
    public static int startMillis;
    public static int[] stageSlots = new int[4];
    public static byte[] settings;
    public static byte[] resourceTypes;
    public static short[] resourceIndex;
    public static int[] resourceInfo;
    public static boolean flag1;
    public static boolean flag2;
    public static boolean flag3;
    public static int value2;
    public static DataInputStream resourceStream;
    public static String[] texts = new String[319];
    public static int[] table1 = new int[20];
    public static boolean[] flagTable1 = new boolean[188];
    public static boolean[] flagTable2 = new boolean[20];
    public static int value3 = 0;
    public static boolean flag4;
    public static Graphics graph;
    public static boolean flag5 = false;
    public static boolean flag6;
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream recordOut;
    public static ByteArrayInputStream recordBytesIn;
    public static DataInputStream recordIn;
    public static boolean flag7;
    public static boolean flag8;
    public static boolean flag9;
    public static boolean flag10;
    public static boolean flag11;
    public static boolean flag12;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean flag13 = false;
    public static int value4;
    public static Object lock = new Object();
    public static boolean flag14;
    public static boolean flag15;
    public static boolean flag16;
    public static boolean flag17;
    public static boolean flag18;
    public static boolean flag19;
    public static int value5;
    public static String text1;
    public static int[] table2 = new int[5];
    public static int[] table3 = new int[5];
    public static int[] table4 = new int[8];
    public static int value6;
    public static int value7;
    public static int value8;
    public static int value9;
    public static int value10;
    public static int value11;
    public static int value12;
    public static int value13;
    public static int value14;
    public static int value15;
    public static int value16;
    public static int value17;
    public static int value18;
    public static int[] table5;
    public static String[] textTable1;
    public static int value19;
    public static int value20;
    public static int value21;
    public static int value22;
    public static int[] table6 = new int[150];
    public static String[] textTable2 = new String[150];
    public static String[] textTable3 = new String[150];
    public static boolean flag20;
    public static int value23;
    public static int value24;
    public static int value25;
    public static int value26;
    public static int value27;
    public static int value28;
    public static int value29;
    public static int value30;
    public static int value31;
    public static int value32;
    public static int value33;
    public static int value34;
    public static int value35;
    public static String text2;
    public static String text3;
    public static boolean flag21;
    public static int value36;
    public static int value37;
    public static int value38;
    public static int value39;
    public static byte[] bytes1;
    public static byte[] bytes2;
    public static boolean flag22;
    public static boolean flag23;
    public static Random random;
    public static int[] table7;
    public static int value40;
    public static String text4;
    public static int value41;
    public static int[] table8;
    public static int value42;
    public static int value43;
    public static int value44;
    public static int value45;
    public static int value46;
    public static int value47;
    public static int value48;
    public static int value49;
    public static int value50;
    public static int value51;
    public static int value52;
    public static int value53;
    public static int value54;
    public static int value55;
    public static byte[] bytes3;
    public static int value56;
    public static int value57;
    public static int value58;
    public static int value59;
    public static boolean flag24;
    public static int value60;
    public static int value61;
    public static int value62;
    public static int value63;
    public static boolean flag25;
    public static int value64;
    public static int value65;
    public static int value66;
    public static int value67;
    public static int value68;
    public static int value69;
    public static int value70;
    public static int value71;
    public static boolean flag26;
    public static int value72;
    public static short[] shorts1;
    public static int value73;
    public static int[] table9;
    public static int[] table10;
    public static short[] shorts2;
    public static boolean[] flagTable3;
    public static int[] table11;
    public static int value74;
    public static int value75;
    public static int value76;
    public static int value77;
    public static int[] table12;
    public static int[] table13;
    public static int[] table14;
    public static int[] table15;
    public static int[] table16;
    public static int[] table17;
    public static int[] table18;
    public static int[] table19;
    public static int[] table20;
    public static int[] table21;
    public static int[] table22;
    public static int[] table23;
    public static int[] table24;
    public static int[] table25;
    public static int[] table26;
    public static int[] table27;
    public static int[] table28;
    public static int[] table29;
    public static int[] table30;
    public static boolean flag27;
    public static int value78;
    public static int value79;
    public static int value80;
    public static int value81;
    public static int value82;
    public static boolean flag28;
    public static int value83;
    public static int value84;
    public static int value85;
    public static int value86;
    public static int value87;
    public static int[] table31;
    public static int[] table32;
    public static int[] table33;
    public static int[] table34;
    public static int[] table35;
    public static int[] table36;
    public static int[] table37;
    public static short[] shorts3;
    public static int value88;
    public static int value89;
    public static int[] table38;
    public static int[] table39;
    public static int value90;
    public static int value91;
    public static int value92;
    public static int value93;
    public static boolean flag29;
    public static boolean flag30;
    public static int value94;
    public static int value95;
    public static int value96;
    public static int value97;
    public static int value98;
    public static int value99;
    public static int value100;
    public static int value101;
    public static int value102;
    public static int value103;
    public static int value104;
    public static int value105;
    public static int value106;
    public static int value107;
    public static int value108;
    public static int value109;
    public static int value110;
    public static int value111;
    public static boolean flag31;
    public static boolean flag32;
    public static boolean flag33;
    public static int value112;
    public static int value113;
    public static int value114;
    public static boolean flag34;
    public static int value115;
    public static int value116;
    public static int value117;
    public static int value118;
    public static int value119;
    public static int value120;
    public static int value121;
    public static int value122;
    public static int value123;
    public static int value124;
    public static boolean flag35;
    public static int value125;
    public static int value126;
    public static int value127;
    public static int value128;
    public static boolean flag36;
    public static int[] table40;
    public static int value129;
    public static int value130;
    public static int value131;
    public static int value132;
    public static int value133;
    public static int value134;
    public static int value135;
    public static short[] shorts4;
    public static boolean flag37;
    public static int value136;
    public static int value137;
    public static int value138;
    public static int value139;
    public static int value140;
    public static int value141;
    public static int value142;
    public static int value143;
    public static int value144;
    public static int value145;
    public static boolean flag38;
    public static int value146;
    public static String text5;
    public static boolean flag39;
    public static int value147;
    public static int value148;
    public static int value149;
    public static boolean flag40;
    public static int value150;
    public static int value151;
    public static int value152;
    public static int value153;
    public static int value154;

    private static void readShortTables() {
        // Palettes load once per run; if the read fails, the flag stays false and the next image
        // load tries again.
        if (palettesLoaded == true) {
            return;
        }
        try {
            openStream("p", 0L);
            // The count is stored as one byte; negative values are mapped back to 0..255 by adding
            // 256.
            int count = resourceStream.readByte();
            if (count < 0) {
                count += 256;
            }
            palettes = new short[count][];
            for (int i = 0; i < count; i++) {
                int size = resourceStream.readByte();
                if (size < 0) {
                    size += 256;
                }
                palettes[i] = new short[size];
                // Slot 0 of each palette is never read from the stream and stays 0, because color
                // index 0 is decoded as transparent and never looks up its entry.
                for (int j = 1; j < size; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Copies rgbBuffer into transformBuffer mirrored, with width and height unchanged. The
     * destination starts at the corner the first source pixel lands on and moves by step per
     * pixel; rowSkip corrects the index at each row end.
     */
    private static void flipPixels(boolean hFlip, boolean vFlip) {
        int step = 1;
        int srcIdx = 0;
        int rowSkip = 0;
        int dstIdx = 0;
        if (hFlip) {
            step = -1;
            dstIdx = 0 + (decodeWidth - 1);
            // For a horizontal mirror only, each row is written right to left. After a row the
            // index sits one before that row's start, so adding 2*width lands on the last pixel of
            // the next row. Example: width 4 starts at 3, ends at -1, then moves to 7.
            if (!vFlip) {
                rowSkip = decodeWidth * 2;
            }
        }
        if (vFlip) {
            dstIdx += decodeWidth * (decodeHeight - 1);
            // For a vertical mirror only, rows are written forward starting from the bottom row.
            // Subtracting 2*width moves from the end of one row to the start of the row above.
            if (!hFlip) {
                rowSkip = -decodeWidth * 2;
            }
        }
        // When both mirrors apply, the step is -1 and rowSkip is 0, so the buffer is simply
        // written in reverse, which is a 180-degree turn.
        for (int i = 0; i < decodeHeight; ++i) {
            for (int j = 0; j < decodeWidth; ++j) {
                transformBuffer[dstIdx] = rgbBuffer[srcIdx];
                dstIdx += step;
                ++srcIdx;
            }
            dstIdx += rowSkip;
        }
    }
    
    /**
     * Writes each source row into a destination column, so the result is decodeHeight wide and
     * decodeWidth tall. The caller must create the image with the dimensions swapped.
     */
    private static void rotatePixels(boolean hFlip, boolean vFlip) {
        int step = decodeHeight;
        // By default a source row goes down a destination column with stride decodeHeight.
        // Afterwards the index is past the end, so this rowSkip returns it to the top of the next
        // column. Example: w=3, h=2 visits 0,2,4 and then lands on 1.
        int rowSkip = -decodeWidth * decodeHeight + 1;
        int dstIdx = 0;
        int srcIdx = 0;
        if (hFlip && vFlip) {
            step = -decodeHeight;
            rowSkip = decodeHeight * decodeWidth - 1;
            // With both flags set, destination columns are filled from the last cell backwards.
            dstIdx = 0 + (decodeWidth * decodeHeight - 1);
        } else if (hFlip) {
            rowSkip = -decodeHeight * decodeWidth - 1;
            // With hFlip only, filling starts at the top of the rightmost destination column and
            // moves left one column per source row.
            dstIdx = 0 + (decodeHeight - 1);
        } else if (vFlip) {
            rowSkip = decodeHeight * decodeWidth + 1;
            step = -decodeHeight;
            // With vFlip only, filling starts at the bottom of the leftmost column and moves
            // upward.
            dstIdx = 0 + decodeHeight * (decodeWidth - 1);
        }
        for (int i = 0; i < decodeHeight; ++i) {
            for (int j = 0; j < decodeWidth; ++j) {
                transformBuffer[dstIdx] = rgbBuffer[srcIdx];
                dstIdx += step;
                ++srcIdx;
            }
            dstIdx += rowSkip;
        }
    }
    
    /**
     * Maps a transform code to a pixel operation. It returns true when the result has width and
     * height swapped. Unknown codes, including 0, leave transformBuffer untouched.
     */
    private static boolean applyTransform(int i) throws Exception {
        boolean dims = false;
        switch (i) {
            case 3: {
                rotatePixels(false, true);
                dims = true;
                break;
            }
            case 6: {
                rotatePixels(false, false);
                dims = true;
                break;
            }
            case 1: {
                rotatePixels(true, false);
                dims = true;
                break;
            }
            case 7: {
                rotatePixels(true, true);
                dims = true;
                break;
            }
            case 2: {
                flipPixels(true, true);
                break;
            }
            case 4: {
                flipPixels(true, false);
                break;
            }
            case 5: {
                flipPixels(false, true);
                break;
            }
        }
        return dims;
    }
    
    // Each transform entry describes the image right after it; 15 ends the list.
    private static int findImageIndex(int groupIdx, int transform) {
        // Group base entries sit at offset 49 of resourceIndex. Transform 0 returns the base image
        // directly.
        int counter = resourceIndex[49 + groupIdx];
        if (transform != 0) {
            int entry;
            do {
                entry = imageTransforms[counter];
                // Hitting the terminator 15 returns that slot, which holds the last transformed
                // image of the group. If the requested transform is missing, that image is used
                // instead of failing.
                if (entry == 15) {
                    return counter;
                }
                // The counter moves past the matching entry, because each image is stored one slot
                // after its transform code.
                counter++;
            } while (entry != transform);
        }
        return counter;
    }
    
    private static int imageHeight(int groupIdx) {
        int index = findImageIndex(groupIdx, 0);
        if (images[index] == null) {
            return 0;
        }
        return images[index].getHeight();
    }
    
    private static int imageWidth(int groupIdx) {
        int index = findImageIndex(groupIdx, 0);
        if (images[index] == null) {
            return 0;
        }
        return images[index].getWidth();
    }
    
    /**
     * Loads every image of group index from stream "g<index>". A non-null first slot means the
     * group is already loaded. The group range runs up to the next group's start at offset
     * 40+index+1.
     */
    private static void loadImageGroup(int index) {
        int startIdx = resourceIndex[40 + index];
        readShortTables();
        if (images[startIdx] != null) {
            return;
        }
        try {
            openStream(new StringBuffer("g").append(index).toString(), 0L);
            int i = startIdx;
            while (i < resourceIndex[40 + (index + 1)]) {
                loadEntry(2, i);
                i = loadImageBlock(i);
            }
            finishLoad();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static int loadImageBlock(int startIdx) {
        try {
            int w = resourceStream.readUnsignedShort();
            int h = resourceStream.readUnsignedShort();
            int paletteIdx = resourceStream.readUnsignedByte();
            // Palette index 255 marks four bytes per pixel in the row length. The decode loop
            // below still reads one byte per pixel.
            int len = (paletteIdx == 255) ? (w * 4) : w;
            // The number of bytes read must fit in pixelBuffer's 18588 bytes.
            readBytes(0, len * h + 5 - 5, pixelBuffer);
            boolean hasTrans = false;
            rgbBuffer = new int[w * h];
            decodeWidth = w;
            decodeHeight = h;
            // transformBuffer aliases rgbBuffer until a transform allocates its own array.
            // Transforms therefore always read from the untransformed base pixels.
            transformBuffer = rgbBuffer;
            for (int i = 0; i < w * h; i++) {
                int colorIdx = pixelBuffer[i] & 255;
                int v = palettes[paletteIdx][colorIdx];
                int c = 0;
                // Color index 0 becomes a fully transparent pixel, and the image is then created
                // with alpha processing.
                if (colorIdx != 0) {
                    // RGB565 palette entry to opaque ARGB
                    int r = (v << 3) & 0xF8;
                    int g = (v << 5) & 0xFC00;
                    int b = (v << 8) & 0xF80000;
                    c = (r | g | b | 0xFF000000);
                } else {
                    hasTrans = true;
                }
                rgbBuffer[i] = c;
            }
            images[startIdx] = Image.createRGBImage(rgbBuffer, w, h, hasTrans);
            // Only the low 4 bits hold the transform count, so a group has at most 15 transformed
            // variants.
            int transformCount = resourceStream.readByte() & 15;
            if (transformCount > 0) {
                for (int i = 0; i < transformCount; i++) {
                    transformBuffer = new int[w * h];
                    byte transform = resourceStream.readByte();
                    boolean swapped = applyTransform(transform);
                    if (!swapped) {
                        images[startIdx + 1] = Image.createRGBImage(transformBuffer, w, h, hasTrans);
                    } else {
                        // Rotations swap the dimensions, so the image is created h wide and w
                        // tall.
                        images[startIdx + 1] = Image.createRGBImage(transformBuffer, h, w, hasTrans);
                    }
                    // The code is stored in the slot before its image, which is the layout
                    // findImageIndex expects.
                    imageTransforms[startIdx] = transform;
                    ++startIdx;
                    transformBuffer = null;
                }
                // Ends the list. With no transforms, no terminator is written, so findImageIndex
                // must only be asked for transform 0 on such images.
                imageTransforms[startIdx] = 15;
            }
        } catch (Exception ex) {
        }
        rgbBuffer = null;
        // Returns the next free slot after the base image and its variants. On a read error this
        // still advances by one.
        ++startIdx;
        return startIdx;
    }

    private static void drawSprite(int groupIdx, int x, int y, int anchor, int transform) {
        int w = imageWidth(groupIdx);
        int h = imageHeight(groupIdx);
        // Codes 1, 3, 6 and 7 are the rotating transforms, whose images are stored with swapped
        // sides. Anchoring must use the rotated size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int px = x - anchorOffsetX(anchor, w);
        int py = y - anchorOffsetY(anchor, h);
        int index = findImageIndex(groupIdx, transform);
        graph.drawImage(images[index], px, py, 0);
    }
    
    private static void resetSoundState() {
        player = null;
        currentSound = -1;
        // Two sound groups and 11 blob slots. The flags are reset explicitly even though new
        // arrays start false.
        soundGroupLoaded = new boolean[2];
        soundData = new byte[11][];
        for (int i = 0; i < 2; i++) {
            soundGroupLoaded[i] = false;
        }
        soundReady = true;
    }

    private static void loadSoundGroup(int index) {
        if (!soundReady) {
            resetSoundState();
        }
        if (soundGroupLoaded[index]) {
            return;
        }
        // Per-group start and count come from offsets 450 and 448. The stream offset comes from
        // resourceInfo[4+start].
        short start = resourceIndex[450 + index];
        short count = resourceIndex[448 + index];
        int offset = resourceInfo[4 + start];
        try {
            openStream("s", offset);
            int i = start;
            while (i < (start + count)) {
                loadEntry(3, i);
                byte soundType = resourceTypes[i];
                int size = resourceInfo[16 + i];
                switch (soundType) {
                    case 1:
                    // Only MIDI (1) and tone sequences (11) are kept in memory. Every other type
                    // is skipped by its size to keep the stream aligned.
                    case 11: {
                        short blobIdx = resourceIndex[452 + i];
                        // Sounds that share a blob index are read only once. Later entries that
                        // use the same blob are consumed without re-reading.
                        if (soundData[blobIdx] == null) {
                            soundData[blobIdx] = new byte[size];
                            readBytes(0, size, soundData[blobIdx]);
                        }
                    }
                    break;
                    default: {
                        skipData((long) size);
                    }
                }
                ++i;
            }
            soundGroupLoaded[index] = true;
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    private static void playMidi(int midiIdx, String type, int loops) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[midiIdx]), type);
            player.prefetch();
            player.addPlayerListener(playerListener);
            if (loops != 1) {
                // Loop count 0 means loop forever, which maps to -1. A value of 1 keeps the player
                // default of a single play.
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    private static void playTone(int blobIdx) {
        stopSound();
        try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ToneControl tc = (ToneControl) player.getControl("ToneControl");
            tc.setSequence(soundData[blobIdx]);
            player.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void playEvent(int soundIdx, int loops) {
        byte type = resourceTypes[soundIdx];
        // Nothing plays when settings[0] is 0 or the entry has type 0. Otherwise the previous
        // sound is stopped first.
        if (settings[0] == 0 || type == 0) {
            return;
        }
        stopSound();
        short blobIdx = resourceIndex[452 + soundIdx];
        switch (type) {
            case 1: {
                playMidi(blobIdx, "audio/midi", loops);
            }
            break;
            case 11: {
                playTone(blobIdx);
            }
            break;
        }
        // currentSound is set even if the player could not be created, so stopSound may later call
        // stop on a null player. That exception is swallowed.
        currentSound = soundIdx;
    }
    
    private static void stopIfCurrent(int soundIdx) {
        if (soundIdx == currentSound) {
            stopSound();
        }
    }

    private static void stopSound() {
        // soundReady is checked because player and state do not exist until resetSoundState has
        // run.
        if (currentSound == -1 || !soundReady) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception ex) {
        }
        player = null;
        currentSound = -1;
    }

    private static int anchorOffsetX(int anchor, int width) {
        // Bit 1 centers horizontally and bit 8 aligns right, matching the Graphics HCENTER and
        // RIGHT constants. Center wins if both are set.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        // Bit 2 centers vertically and bit 32 aligns to the bottom, matching VCENTER and BOTTOM.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * The low 7 bits pick the font. Bit 512 draws a drop shadow down and to the left, and bit 1024
     * draws a four-way outline, both in outlineColor, before the text itself.
     */
    private static void drawFlaggedText(int flags, String text, int x, int y, int anchor) {
        setFont(graph, flags & 127);
        int oldColor = graph.getColor();
        graph.setColor(outlineColor);
        if ((flags & 512) != 0) {
            graph.drawString(text, x - 1, y + 1, anchor);
        }
        if ((flags & 1024) != 0) {
            graph.drawString(text, x - 1, y, anchor);
            graph.drawString(text, x, y - 1, anchor);
            graph.drawString(text, x + 1, y, anchor);
            graph.drawString(text, x, y + 1, anchor);
        }
        graph.setColor(oldColor);
        graph.drawString(text, x, y, anchor);
    }

    private static int textWidth(int flags, String text) {
        Font f = getFont(flags);
        return f.stringWidth(text);
    }

    private static Font getFont(int flags) {
        switch (flags & 127) {
            case 16:
                return fontSystemSmall;
            case 1:
                return fontMediumBold;
            case 0:
                return fontSmallBold;
            case 2:
                return fontLargeBold;
            default:
                // Unknown font ids return null, and Graphics.setFont(null) then selects the
                // default font.
                return null;
        }
    }
    
    private static void setFont(Graphics g, int flags) {
        int fontMask = flags & 127;
        // The cached font is refreshed when the Graphics, the font id or stageTick changes, so
        // resetting stageTick forces a new setFont.
        if (cachedFontGraphics != g || cachedFontTick != stageTick || cachedFontId != fontMask) {
            cachedFontGraphics = g;
            cachedFontTick = stageTick;
            cachedFontId = fontMask;
            g.setFont(getFont(fontMask));
        }
    }
    
    private static int fontHeight(int flags) {
        switch (flags & 127) {
            case 0: {
                return fontSmallBold.getHeight();
            }
            case 1: {
                return fontMediumBold.getHeight();
            }
            case 2: {
                return fontLargeBold.getHeight();
            }
            case 16: {
                return fontSystemSmall.getHeight();
            }
            default: {
                return -1;
            }
        }
    }
    
    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graph.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void fillHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        // The width is x2-x1, so the right end point is excluded and a zero-length span draws
        // nothing.
        graph.fillRect(x1, y, x2 - x1, 1);
    }
    
    /**
     * Vertices are sorted by y with three swaps so that y1<=y2<=y3. The triangle is then filled as
     * a top half (edges 1-2 and 1-3) and a bottom half (edges 2-3 and 1-3).
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        if (y3 < y2) {
            int tmp = y3;
            y3 = y2;
            y2 = tmp;
            tmp = x3;
            x3 = x2;
            x2 = tmp;
        }
        if (y2 < y1) {
            int tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        // The triangle is skipped when it lies entirely above the screen or below row 176.
        if (y3 < 0 || y1 > 176) {
            return;
        }
        int dy12 = y2 - y1;
        int dy13 = y3 - y1;
        int dy23 = y3 - y2;
        int slope12 = 0;
        int slope13 = 0;
        int slope23 = 0;
        // edge slopes in 8.8 fixed point
        if (dy12 != 0) {
            // Example: x from 0 to 10 over 4 rows gives (10<<8)/4=640, which is 2.5 pixels per
            // row.
            slope12 = ((x2 - x1) << 8) / dy12;
        }
        if (dy13 != 0) {
            slope13 = ((x3 - x1) << 8) / dy13;
        }
        if (dy23 != 0) {
            slope23 = ((x3 - x2) << 8) / dy23;
        }
        int offset12 = 0;
        int offset13 = 0;
        for (int row = y1; row < y2; ++row) {
            fillHLine(x1 + (offset12 >> 8), row, x1 + (offset13 >> 8));
            offset12 += slope12;
            offset13 += slope13;
        }
        int offset23 = 0;
        for (int row = y2; row < y3; ++row) {
            // offset13 carries over from the top half, so the long edge stays continuous across
            // both halves.
            fillHLine(x2 + (offset23 >> 8), row, x1 + (offset13 >> 8));
            offset23 += slope23;
            offset13 += slope13;
        }
    }

    private static void resetTimer() {
        startMillis = (int) System.currentTimeMillis();
        elapsedMillis = 0;
        sessionValue = 0;
        sessionCount = 0;
        resetCounters2();
    }
    
    private static void resetCounters2() {
        stageTick = 0;
        stageCounter = 0;
        stageStep = 0;
        stageIndex = 0;
        stageFlag = false;
        // elapsedMillis is measured against startMillis. It is 0 right after resetTimer and later
        // reflects time since the last timer reset.
        elapsedMillis = (int) System.currentTimeMillis() - startMillis;
        for (int i = 0; i < 4; i++) {
            stageSlots[i] = 0;
        }
        stageFresh = true;
        stageMode = 0;
    }
    
}
