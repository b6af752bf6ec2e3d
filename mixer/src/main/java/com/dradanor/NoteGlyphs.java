/*
 * Loads two variants of digit and note sprite sheets once, when the class is initialised, and
 * slices them into small per-glyph images. The static initializer fills numberImages and
 * noteImages, indexed by sheet (0 or 1) and then glyph (0 to 11); drawNumber and drawNote only
 * read these tables. Both drawing methods anchor each glyph at its bottom-right corner and return
 * the width used, so callers can place the next item to the left.
 */
package com.dradanor;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NoteGlyphs {
    
    /**
     * For each maxLen k, drawNumber tests value / digitDivisors[k] (10 to the power k) against
     * thresholds[k]; for k from 1 to 4 this holds exactly when value is 10000 or more, and for k =
     * 5 it always holds, so maxLen must stay within 0 to 5.
     */
    static int[] thresholds = { 100000, 1000, 100, 10, 1, 0 };

    static int[] digitDivisors = { 1, 10, 100, 1000, 10000, 100000 };
    
    static Image[][] numberImages;

    static Image[][] noteImages;
    
    private static int digitWidth = 4;
    
    private static int noteWidth = 11;    
 
    public static int noteHeight = 5;  
              
    public static final int frameCount = 12;    
    
    public static final int sheetCount = 2;

    public static final int noteFrameCount = 12;
    
    public static final int rowLength = 6;
    
    static {
        try {
            int i;
            
            Image nums0m = Image.createImage("/com/dradanor/img/nums0m.PNG");
            Image nums1m = Image.createImage("/com/dradanor/img/nums1m.PNG");
            Image notes0 = Image.createImage("/com/dradanor/img/notes0.PNG");
            Image notes1 = Image.createImage("/com/dradanor/img/notes1.PNG");

            int x0, y0;
            
            numberImages = new Image[sheetCount][];
            numberImages[0] = new Image[noteFrameCount];
            numberImages[1] = new Image[noteFrameCount];
                        
            x0 = 0;            
            for (i = 0; i < noteFrameCount; i++) {
                // Each 4x5 cell is filled by drawing the whole strip shifted left by x0; the cell
                // clips it, so cell i holds columns 4i to 4i+3. drawNumber uses cells 0 to 9 as
                // digits, 10 as the separator and 11 before negative values.
                numberImages[0][i] = Image.createImage(4, 5);
                numberImages[0][i].getGraphics().drawImage(nums0m, -x0, 0,
                        Graphics.TOP | Graphics.LEFT);
                x0 += digitWidth;
            }

            x0 = 0;
            for (i = 0; i < noteFrameCount; i++) {
                numberImages[1][i] = Image.createImage(4, 5);
                numberImages[1][i].getGraphics().drawImage(nums1m, -x0, 0,
                        Graphics.TOP | Graphics.LEFT);
                x0 += digitWidth;
            }

            int cnt = 0;
            noteImages = new Image[sheetCount][];
            noteImages[0] = new Image[noteFrameCount];
            noteImages[1] = new Image[noteFrameCount];
                        
            x0 = 0;y0 = 0;
            for (i = 0; i < noteFrameCount; i++) {
                noteImages[0][i] = Image.createImage(noteWidth, noteHeight);
                noteImages[0][i].getGraphics().drawImage(notes0, -x0, -y0,
                        Graphics.TOP | Graphics.LEFT);
                
                x0 += noteWidth;
                cnt++;
                // Note sheets hold two rows of six: after the sixth cell the source moves down one
                // note height and back to the left edge, so cell 7 starts at x 11, y 5.
                if (cnt == rowLength) {
                    y0 = noteHeight;
                    x0 = 0;
                }
            }

            // The counter is reset too, otherwise the second sheet would never switch to its lower
            // row.
            x0 = 0; y0 = 0; cnt = 0;
            for (i = 0; i < noteFrameCount; i++) {
                noteImages[1][i] = Image.createImage(noteWidth, noteHeight);
                noteImages[1][i].getGraphics().drawImage(notes1, -x0, -y0,
                        Graphics.TOP | Graphics.LEFT);
                
                x0 += noteWidth;
                cnt++;
                if (cnt == rowLength) {
                    y0 = noteHeight;
                    x0 = 0;
                }
            }
        } catch (IOException e) {
            // missing images leave the glyph tables incomplete
        }
    }
    
    /**
     * Draws a number right-aligned at x, digits going leftwards;
     * maxLen digits are put after the separator glyph while the
     * value is small enough. Returns the drawn width.
     */
    public static int drawNumber(Graphics g, int num, int maxLen, 
            int x, int y, int sheet) 
    {
        int width = 0;
        int value = Math.abs(num);    
                
        Image[] numbers = numberImages[sheet];
        
        // Fraction digits are dropped one at a time while the value has five or more digits: num
        // 12345 with maxLen 2 becomes 1234 with one fraction digit, drawn as 123, separator, 4.
        while (maxLen > 0 && value / digitDivisors[maxLen] >= thresholds[maxLen]) {
            maxLen--;
            value /= 10;
        }
        
        if (maxLen > 0) {
            // Fraction digits are drawn rightmost first and keep leading zeros: num 5 with maxLen
            // 2 draws 5, 0, the separator, then 0.
            for (int i = 0; i < maxLen; i++) { 
                g.drawImage(numbers[value % 10], x - width, y, Graphics.BOTTOM | Graphics.RIGHT);
                value /= 10;
                width += digitWidth;                
            }
            g.drawImage(numbers[10], x - width, y, Graphics.BOTTOM | Graphics.RIGHT);
            width += digitWidth;
        }
        // A do-while so that an integer part of zero still draws one digit.
        do {
            g.drawImage(numbers[value % 10], x - width, y, Graphics.BOTTOM | Graphics.RIGHT);
            value /= 10;
            width += digitWidth;
        } while (value != 0);
        
        if (num < 0) {
            g.drawImage(numbers[11], x - width, y, Graphics.BOTTOM | Graphics.RIGHT);
            width += digitWidth;
        }
        return width;
    }
    
    public static int drawNote(Graphics g, int nFrame,  
            int x, int y, int sheet) 
    {
        // Frame must be 0 to 11 and sheet 0 or 1; the fixed note width is returned whatever is
        // drawn.
        g.drawImage(noteImages[sheet][nFrame], x, y, 
                Graphics.BOTTOM | Graphics.RIGHT);
        return noteWidth;
    }
}
