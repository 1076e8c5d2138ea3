import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Build-time packer, run by Maven before the resources are copied: each plain text source
 * DATA/NAME.txt becomes the big-endian binary resource NAME that GameScreen reads through
 * DataInputStream. One directive a line; '#' starts a comment (except in utf and chars lines):
 *   byte v ...    one byte each (decimal, 0x hex, or negative)
 *   short v ...   two bytes each
 *   int v ...     four bytes each
 *   chars text    the ASCII bytes of text, as they stand
 *   utf text      writeUTF of text; \n, \\ and \\uXXXX are escapes
 *   image w h palette colour [transform ...]
 *                 a blank placeholder image block: w, h as shorts, the palette byte, w*h pixels
 *                 of one palette colour, the transform count and codes
 * Usage: java Pack.java DATA OUT
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        // listFiles gives the sources in no fixed order; each resource is packed alone, so the
        // order does not matter.
        for (File source : new File(args[0]).listFiles()) {
            String name = source.getName();
            if (name.endsWith(".txt")) {
                byte[] data = pack(source);
                // Packed before the output opens, so a failing line leaves no half-written
                // resource. "levels.txt" becomes "levels".
                try (FileOutputStream file = new FileOutputStream(new File(out, name.substring(0, name.length() - 4)))) {
                    file.write(data);
                }
            }
        }
    }

    static byte[] pack(File source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        BufferedReader reader = new BufferedReader(new FileReader(source, java.nio.charset.StandardCharsets.UTF_8));
        int lineNumber = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            lineNumber++;
            String trimmed = line.trim();
            // Only a space ends the directive; a tab makes the whole line one unknown directive.
            int space = trimmed.indexOf(' ');
            String directive = space < 0 ? trimmed : trimmed.substring(0, space);
            String rest = space < 0 ? "" : trimmed.substring(space + 1);
            try {
                // utf and chars are matched before the '#' cut below, so their text keeps every
                // '#'.
                if (directive.equals("utf")) {
                    data.writeUTF(unescape(rest));
                } else if (directive.equals("chars")) {
                    // writeBytes keeps only the low byte of each char.
                    data.writeBytes(rest);
                } else {
                    // With no values left, the split gives one empty string, which Integer.decode
                    // rejects.
                    int hash = rest.indexOf('#');
                    String[] values = (hash < 0 ? rest : rest.substring(0, hash)).trim().split("\\s+");
                    if (directive.isEmpty() || directive.startsWith("#")) {
                        continue;
                    } else if (directive.equals("byte")) {
                        // Integer.decode reads a leading zero as octal (010 is 8); writeByte keeps
                        // the low eight bits, so 255 and -1 give the same byte.
                        for (String v : values) data.writeByte(Integer.decode(v));
                    } else if (directive.equals("short")) {
                        for (String v : values) data.writeShort(Integer.decode(v));
                    } else if (directive.equals("int")) {
                        for (String v : values) data.writeInt(Integer.decode(v));
                    } else if (directive.equals("image")) {
                        // Example: "image 2 1 0 5 3" packs 00 02 00 01 00 05 05 01 03, nine bytes.
                        int w = Integer.decode(values[0]);
                        int h = Integer.decode(values[1]);
                        data.writeShort(w);
                        data.writeShort(h);
                        data.writeByte(Integer.decode(values[2]));
                        for (int i = 0; i < w * h; i++) data.writeByte(Integer.decode(values[3]));
                        data.writeByte(values.length - 4);
                        for (int i = 4; i < values.length; i++) data.writeByte(Integer.decode(values[i]));
                    } else {
                        throw new IOException("unknown directive " + directive);
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException(source + ":" + lineNumber + ": " + e, e);
            }
        }
        reader.close();
        return bytes.toByteArray();
    }

    /**
     * Backslash n is a newline, backslash u takes exactly four hex digits, and a backslash before
     * any other char keeps just that char.
     */
    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                if (next == 'n') {
                    out.append('\n');
                } else if (next == 'u') {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(next);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
