/*
 * Loads a text resource into memory once and answers key=value lookups against it. The constructor
 * reads the whole resource byte by byte, converts it with the platform default encoding and trims
 * it; getProperty then finds the line starting with the key and returns its value with escapes
 * decoded.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PropertyFile {
    private static InputStream stream = null;
    private String content = null;

    public PropertyFile(String path) {
        // The stream sits in a static field shared by all instances and is closed after the read.
        stream = this.getClass().getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        String text;
        try {
            int ch = stream.read();

            while(ch != -1) {
                out.write(ch);
                ch = stream.read();
            }

            stream.close();
        } catch (IOException e) {
            System.out.println(e.toString());
        }

        text = out.toString();

        try {
            out.close();
        } catch (IOException e) {
            System.out.println(e.toString());
        }

        this.content = text.trim();
    }

    public final String getProperty(String key) {
        String text;
        if((text = this.content) != null || text != "") {
            // The leading newline lets a key on the first line match; the index in the prefixed
            // text equals where the key starts in the original, e.g. "a=1\nb=2" gives 4 for b.
            int keyIndex = ("\n" + text).indexOf("\n" + key + "=");
            int lineEnd;
            // The value ends at the next CRLF, else the next LF, else the end of the text.
            if((lineEnd = text.indexOf("\r\n", keyIndex)) < 0 && (lineEnd = text.indexOf("\n", keyIndex)) < 0) {
                lineEnd = text.length();
            }

            // Skips the key and '=': for b above this is substring(6, 7), "2"; an absent key
            // returns the empty string.
            return keyIndex < 0 ? "" : unescape(text.substring(keyIndex + key.length() + 1, lineEnd)).toString();
        } else {
            return "";
        }
    }

    // Decodes \\uXXXX escape sequences
    private static StringBuffer unescape(String text) {
        // tailStart marks the text after the last escape that still has to be copied.
        int tailStart = 0;
        int start = 0;
        int next = text.indexOf("\\u");
        StringBuffer buffer = new StringBuffer();
        if(next == -1) {
            buffer.append(text);
        } else {
            buffer.append(text.substring(0, next));
            do {
                start = next;
                next = text.indexOf("\\u", next + 2);
                String part;
                if(next == -1) {
                    part = text.substring(start + 2, start + 2 + 4);
                    tailStart = start + 2 + 4;
                } else {
                    part = text.substring(start + 2, start + 6);
                }

                // Each escape must have four hex digits after it, otherwise substring or parseInt
                // throws.
                int code = Integer.parseInt(part, 16);
                part = String.valueOf((char) code);
                buffer.append(part);
                if(next - start - 2 > 4) {
                    buffer.append(text.substring(start + 2 + 4, next));
                }
            } while(next != -1);

            if(tailStart != text.length()) {
                buffer.append(text.substring(tailStart, text.length()));
            }
        }

        return buffer;
    }
}
