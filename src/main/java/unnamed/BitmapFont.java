package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class representing a bitmap font.
 */
public final class BitmapFont
        implements TextRenderer {

    // Image
    public Image sheet;
    public int sheetHeight;
    // Font size
    public int lineHeight;
    // Font spacing
    public int defaultWidth;
    public int spacing;
    // Line spacing
    public int lineSpacing;
    // Glyphs that make up the font
    public int glyphCount;
    public Hashtable glyphs;

    public final void load(String dataFile, int imageId, int charWidth, int extraSpacing) {
        defaultWidth = charWidth;
        spacing = extraSpacing;
        lineSpacing = 0;
        InputStream resourceStream = null;
        int totalWidth = 0;
        // Load the sprite sheet from the pack
        try {
            sheet = GameCanvas.loadImageFromPack(imageId);
            sheet.getWidth();
            sheetHeight = sheet.getHeight();
        }
        catch (Exception e) {
            System.out.println("Error creating image: " + e);
        }
        // Line height defaults to the sheet height
        lineHeight = sheetHeight;
        glyphCount = 0;
        glyphs = new Hashtable(glyphCount);
        DataInputStream inputStream = null;
        //------------------- load data file -------------------
        try {
            if ((resourceStream = getClass().getResourceAsStream(dataFile)) != null) {
                inputStream = new DataInputStream(resourceStream);
                // The first byte holds the line height
                lineHeight = inputStream.read();
                int codeLow,
                        codeHigh;
                // Continue reading until the end of the file
                while ((codeLow = inputStream.read()) > -1) {
                    // Read the character
                    codeHigh = inputStream.read();
                    char c = (char) (256 * codeHigh + codeLow);
                    int[] rect = new int[4];
                    // Read the left position
                    int leftLow = inputStream.read();
                    rect[0] = 256 * inputStream.read() + leftLow;
                    // Assume the top position is 0
                    rect[1] = 0;
                    // Read width and height of character in the bitmap
                    rect[2] = inputStream.read();
                    rect[3] = inputStream.read();
                    // Build up the character map
                    glyphs.put(new Character(c), rect);
                    totalWidth += rect[2];
                    glyphCount++;
                } // Close data file
                inputStream.close();
            } else {
                throw new Exception("File does not exist");
            }
        }
        catch (Exception e) {
            System.out.println("Error reading font data file: " + e);
            e.printStackTrace();
        }
        // Set width of a character to the average glyph width
        if (glyphCount > 0) {
            defaultWidth = totalWidth / glyphCount;
        }
        // Set line spacing
        lineSpacing = 7 * lineHeight / 6;
    }
    // Draw a character to the screen
    public final int drawChar(Graphics g, char c, int x, int y) {
        int[] rect;
        if ((rect = (int[]) glyphs.get(new Character(c))) != null) {
            // Determine the clip size (reduces rendering work)
            g.setClip(x, y, rect[2], lineHeight);
            // Draw character
            g.drawImage(sheet, x - rect[0], y - rect[1], 20);
            return rect[2] + spacing;
        } else {
            // Character not found (not in our table)
            return defaultWidth;
        }
    }
    // Draw a string to the screen
    public final void drawString(Graphics g, String str, int x, int y, int align) {
        // Adjust starting point for optional alignment
        switch (align) {
            case Graphics.HCENTER:
            case Graphics.TOP | Graphics.HCENTER:
                x -= measureWidth(str) >> 1;
                break;
            case Graphics.RIGHT:
            case Graphics.TOP | Graphics.RIGHT:
                x -= measureWidth(str);
                break;
            default:
                break;
        }
        // Actual drawing starts here
        char c;
        int i = 0, startX = x;
        while (i < str.length()) {
            if ((c = str.charAt(i++)) != '\n') {
                x += drawChar(g, c, x, y);
            } else {
                // New line
                y += lineSpacing;
                x = startX;
            }
        }
        // Reset the clip size
        g.setClip(0, 0, 320, 240);
    }
    // Get height of a line
    public final int getLineHeight() {
        return lineHeight;
    }

    // Measure width of a string (used mainly for centering)
    public final int measureWidth(String str) {
        char c;
        int max = 0, w = 0, i = 0;
        // Compare the length of each line and return the longest one
        while (i < str.length()) {
            if ((c = str.charAt(i++)) != '\n') {
                w += charWidth(c);
            } else {
                if (w > max) {
                    max = w;
                }
                w = 0;
            }
        }
        // Make sure last line is counted
        if (w > max) {
            return w;
        } else {
            return max;
        }
    }

    // Get the width of a character
    public final int charWidth(char c) {
        int[] rect;
        if ((rect = (int[]) glyphs.get(new Character(c))) != null) {
            return rect[2] + spacing;
        } else {
            return defaultWidth;
        }
    }
}
