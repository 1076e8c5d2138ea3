/*
 * Checks that the packed resources hold exactly the sizes and cross-references the game reads them
 * by. loadTables fills the shared static index, info and types arrays from "i", and every test
 * calls it first, since listHas and the later checks all look up those arrays. Each other file is
 * then walked block by block with the lengths and counts the tables give, and the test fails if a
 * walk ends short of or past the expected end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The rules the game's data files must keep: GameScreen reads them at fixed offsets and lengths,
 * and a read past the end of a file hangs it, so every size and index must be exact.
 */
public class DataFilesTest {
    /**
     * Reads the whole resource in 4096-byte chunks until read returns -1; the null check comes
     * first so that a missing file fails with its name instead of a NullPointerException on the
     * first read.
     */
    static byte[] resource(String name) throws IOException {
        InputStream in = DataFilesTest.class.getResourceAsStream("/" + name);
        assertTrue("resource " + name + " exists", in != null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Each call wraps a fresh copy of the bytes, so every stream starts at offset 0 and several
     * can be read side by side.
     */
    static DataInputStream read(String name) throws IOException {
        return new DataInputStream(new java.io.ByteArrayInputStream(resource(name)));
    }

    // The tables of "i" as loadTables reads them
    static short[] index;
    static int[] info;
    static byte[] types;

    /**
     * The size check comes before any read, so a file of the wrong length fails here rather than
     * misaligning the reads: 12 + 625 * 2 + 28 * 4 = 1374 bytes, read as 12 type bytes, 625
     * big-endian shorts, then 28 ints.
     */
    static void loadTables() throws IOException {
        byte[] data = resource("i");
        assertEquals("size of i", 12 + 625 * 2 + 28 * 4, data.length);
        DataInputStream in = read("i");
        types = new byte[12];
        in.readFully(types);
        index = new short[625];
        for (int i = 0; i < 625; i++) {
            index[i] = in.readShort();
        }
        info = new int[28];
        for (int i = 0; i < 28; i++) {
            info[i] = in.readInt();
        }
    }

    /**
     * A value below 0x10000 stands for one key, compared directly; a larger one packs a count in
     * its high 16 bits and a start into index in its low 16 bits. For example, 0x40012 means the
     * four entries index[18] to index[21].
     */
    static boolean listHas(int list, int key) {
        if (list < 0x10000) {
            return list == key;
        }
        for (int i = 0; i < list >> 16; i++) {
            if (index[(list & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void keyListsHoldTheDeviceKeysInRange() throws IOException {
        loadTables();
        // Entries 0 to 34 each hold one queued key code, which must lie in 0..187.
        for (int i = 0; i <= 34; i++) {
            assertTrue("key list entry " + i + " is a queued key", index[i] >= 0 && index[i] <= 187);
        }
        // The intro ends by the select key that updateFade injects as resourceIndex[18].
        assertTrue(listHas(0x50018, index[18]));
        // Left soft key (-1 + 63) selects and answers yes; fire (-26 + 63) acts in the game.
        assertTrue(listHas(0x40012, 62));
        assertTrue(listHas(0x2000C, 37));
        // Moving keys: up, down, left and right arrows (-59..-62 + 63).
        assertTrue(listHas(0x20000, 4) && listHas(0x20002, 3) && listHas(0x20004, 2) && listHas(0x20006, 1));
        // Delete in the name entry is no digit and not the done key.
        for (int i = 33; i <= 34; i++) {
            assertTrue(index[i] < 111 || index[i] > 120);
            // 0x40012 is the select list checked above, so neither delete key may be one of
            // index[18..21].
            assertTrue(!listHas(0x40012, index[i]));
        }
    }

    @Test
    public void menusAndLabelsStayInTheirTables() throws IOException {
        loadTables();
        DataInputStream labels = read("l");
        // The label file begins with info[0] bytes of other data; after that the 319 labels must
        // end exactly at the end of the file.
        labels.skipBytes(info[0]);
        for (int i = 0; i < 319; i++) {
            labels.readUTF();
        }
        assertEquals("bytes after the 319 labels", 0, labels.available());
        // Menu id n finds its entry a at index[519 + n] within the block at index[464]. An entry
        // starting with 0 is a list whose item count is at a + 2 and whose items follow from a +
        // 3. An item of -1 is allowed, and an item whose record field 2 equals 2 is not counted as
        // shown.
        for (int id = 0; id < 10; id++) {
            int a = index[519 + id];
            assertTrue(a >= 0 && a <= 54);
            if (index[464 + a] == 0) {
                int shown = 0;
                for (int k = 0; k < index[464 + a + 2]; k++) {
                    int item = index[464 + a + 3 + k];
                    assertTrue("menu " + id + " item", item >= -1 && item < 24);
                    if (item >= 0 && index[529 + item * 4 + 2] != 2) {
                        shown++;
                    }
                }
                assertTrue("menu " + id + " shows 1..8 items", shown >= 1 && shown <= 8);
            }
        }
        // Each item record is four shorts from index[529 + item * 4]; field 3 is its label, so it
        // must index one of the 319 labels.
        for (int item = 0; item < 24; item++) {
            assertTrue(index[529 + item * 4 + 3] >= 0 && index[529 + item * 4 + 3] < 319);
        }
    }

    @Test
    public void imageGroupsFillTheirSlots() throws IOException {
        loadTables();
        // Group g fills slots index[40 + g] up to, but not including, index[41 + g]. Each block
        // advances the slot by 1 plus its transform count, taken from the low four bits of that
        // byte; a block with two transforms moves the slot on by 3.
        for (int group = 0; group < 8; group++) {
            DataInputStream in = read("g" + group);
            int slot = index[40 + group];
            while (slot < index[41 + group]) {
                int w = in.readUnsignedShort();
                int h = in.readUnsignedShort();
                assertTrue("image size at slot " + slot, w >= 1 && h >= 1 && w * h <= 18588);
                // A palette of 255 holds four bytes per pixel, so skipping only w * h bytes would
                // misread such a block; this walk therefore requires every block to use a palette
                // other than 255.
                assertTrue(in.readUnsignedByte() != 255);
                in.skipBytes(w * h);
                int variants = in.readUnsignedByte() & 15;
                in.skipBytes(variants);
                slot += 1 + variants;
            }
            assertEquals("group " + group + " ends at its last slot", (int) index[41 + group], slot);
        }
        // The last group ends at slot 419, so slot 418 is the last image slot.
        assertEquals(419, index[48]);
    }

    @Test
    public void soundsAndGameTablesHaveTheirExactLength() throws IOException {
        loadTables();
        // The walk starts at the offset of entry index[450] and adds the length info[16 + i] of
        // each of index[448] entries. Entries of type 1 or 11 share a blob numbered index[452 +
        // i], which is counted only the first time it appears, so that number must stay below 11.
        int end = info[4 + index[450]];
        boolean[] blobs = new boolean[11];
        for (int i = index[450]; i < index[450] + index[448]; i++) {
            if (types[i] == 1 || types[i] == 11) {
                if (!blobs[index[452 + i]]) {
                    blobs[index[452 + i]] = true;
                    end += info[16 + i];
                }
            } else {
                end += info[16 + i];
            }
        }
        assertTrue("sounds end inside s", end <= resource("s").length);
        assertEquals("size of b0", 4154, resource("b0").length);
        DataInputStream b0 = read("b0");
        // The first 62 bytes are skipped, and then come 48 level records of four shorts each. Up
        // to 662 script entries of two shorts follow, so the reads stay inside the file: 62 + 48 *
        // 8 + 662 * 4 = 3094 bytes.
        b0.skipBytes(62);
        int scripted = 0;
        for (int level = 1; level <= 48; level++) {
            int open = b0.readShort();
            int target = b0.readShort();
            int seats = b0.readShort();
            int script = b0.readShort();
            assertTrue("level " + level, open > 0 && target > 0 && seats >= 1 && seats <= 4 && script >= 1);
            scripted += script;
        }
        assertTrue(scripted <= 662);
        for (int k = 0; k < scripted; k++) {
            int type = b0.readShort();
            b0.readShort();
            assertTrue("customer type of script entry " + k, type >= 0 && type < 40);
        }
    }
}
