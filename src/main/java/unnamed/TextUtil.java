/*
 * Static drawing and text helpers: shadowed strings, images read from length-prefixed blobs inside
 * resources, a bracketed-field extractor, and a wrapper that splits text into lines no wider than
 * a pixel limit. Both image loaders expect a four-byte big-endian length followed by that many
 * image bytes; loadCachedImage keeps its stream open across calls so several images in one file
 * are read in order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtil {
    /**
     * The instance exists only to reach getClass for resource loading.
     */
    private static TextUtil instance = new TextUtil();
    private static InputStream cachedStream = null;

    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor) {
        // The shadow is drawn first, one pixel down and right, so the text covers all but its
        // edge.
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // Reads a length-prefixed (4-byte big-endian) image from a resource
    public static Image loadImage(String filename, long skip) {
        byte[] data = null;

        try {
            InputStream in = instance.getClass().getResourceAsStream(filename);
            // Jumps to the blob's offset in the resource, e.g. 0 for a blob at the start.
            in.skip(skip);
            // Bytes 00 00 01 00 give a length of 256.
            byte[] buffer = new byte[((in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255)];
            int length = buffer.length;
            // readFully blocks until the whole image is read, where a plain read could return
            // fewer bytes.
            new DataInputStream(in).readFully(buffer, 0, length);
            in.close();
            data = buffer;
        } catch (Exception e) {
            // A missing resource or short read returns null instead of throwing.
            return null;
        }

        return Image.createImage(data, 0, data.length);
    }

    // Reads the next length-prefixed image from a stream kept open between calls
    public static Image loadCachedImage(String filename, boolean close) {
        byte[] data = null;
        if(cachedStream == null) {
            // The filename is used only when no stream is open; later calls read the next blob
            // from the same stream whatever name they pass.
            cachedStream = instance.getClass().getResourceAsStream(filename);
        }

        try {
            byte[] buffer = new byte[((cachedStream.read() & 255) << 24 | (cachedStream.read() & 255) << 16 | (cachedStream.read() & 255) << 8 | cachedStream.read() & 255)];
            int length = buffer.length;
            new DataInputStream(cachedStream).readFully(buffer, 0, length);
            if(close) {
                // Passing close=true after the last image resets the stream, so the next call
                // starts again at the top of a file.
                cachedStream.close();
                cachedStream = null;
            }

            data = buffer;
        } catch (Exception e) {
            try {
                // On failure the stream is discarded so the next call reopens from the start.
                cachedStream.close();
            } catch (Exception closeError) {
            }
            cachedStream = null;
            return null;
        }

        return Image.createImage(data, 0, data.length);
    }

    public static String getBracketed(String input, int occurrence) {
        String result = null;
        int startIndex = 0;
        int endIndex = 0;

        // Each pass moves to the next pair, e.g. "[a][b]" with occurrence 2 finds [ at 3 and ] at
        // 5 and returns "b".
        for (int i = 0; i < occurrence; i++) {
            startIndex = input.indexOf("[", endIndex);
            endIndex = input.indexOf("]", endIndex + 1);
        }

        result = (startIndex < 0 || endIndex < 0) ? "" : input.substring(startIndex + 1, endIndex);
        return result;
    }

    public static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
        Vector lines = new Vector();
        String remaining = text;
        // The previous line's length is the first guess for the next, so the search usually takes
        // few steps.
        int lastLength = 1;

        try {
            while (!remaining.equals("")) {
                int end;
                // A newline ends the line early if the text before it fits; a newline at index 0
                // gives end 0 and so an empty line.
                if ((end = remaining.indexOf("\n")) > 0 && font.stringWidth(remaining.substring(0, end)) > maxWidth) {
                    end = -1;
                }

                search: {
                    if (end == -1) {
                        if (lastLength > remaining.length()) {
                            end = remaining.length();
                        } else {
                            end = lastLength;
                            // The step shrinks the guess when it is too wide and grows it
                            // otherwise.
                            int step = font.stringWidth(remaining.substring(0, end)) > maxWidth ? -1 : 1;
                            if (end < remaining.length()) {
                                // step until the prefix fits and one more character would not
                                while ((font.stringWidth(remaining.substring(0, end)) > maxWidth
                                        || font.stringWidth(remaining.substring(0, end + 1)) <= maxWidth)
                                        && (end += step) != remaining.length()) {
                                }
                                if (end == 0) {
                                    end = 1; // a line holds at least one character
                                }
                            }
                        }

                        // With break characters, the line is cut just after the last one inside
                        // the fitted prefix, keeping it at the line's end; if none is found the
                        // fitted length stands.
                        if (!breakChars.equals("")) {
                            int fitEnd = end;
                            if (end < remaining.length()) {
                                // move back to the last break character, if there is one
                                do {
                                    if (breakChars.indexOf(remaining.substring(end - 1, end)) != -1) {
                                        break search;
                                    }
                                } while (--end != 0);
                                end = fitEnd;
                            }
                        }
                    }
                }

                lastLength = end;
                lines.addElement(remaining.substring(0, end));
                // The final piece ends the loop.
                if (end == remaining.length()) {
                    remaining = "";
                    continue;
                }

                // A newline at the cut is consumed so the next line does not start with it.
                if ((remaining = remaining.substring(end)).substring(0, 1).equals("\n")) {
                    remaining = remaining.substring(1);
                }
            }
        } catch (Exception e) {
            // On any error the lines gathered so far are returned.
            System.out.println("getSubsection:" + e);
        }

        return lines;
    }
}
