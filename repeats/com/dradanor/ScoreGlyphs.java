/*
 * Cuts two digit sheets and two note sheets into 12 small images each when the class loads, then
 * draws them anchored bottom-right. drawNumber lays out a fixed-point number glyph by glyph,
 * moving left from a right edge, and drawNote draws one note frame. The sheet argument picks set 0
 * or 1, and both methods return the width drawn in pixels.
 */
package com.dradanor;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreGlyphs
{
	/**
	 * Both arrays are indexed by the fraction digit count: a fraction digit is dropped while the
	 * value divided by the divisor reaches the threshold, which keeps wide numbers short.
	 */
	static int[] digitThresholds = {100000, 1000, 100, 10, 1, 0};
	static int[] digitDivisors   = {     1,   10, 100, 1000, 10000, 100000};
	
	static Image[][] digitImages;
	static Image[][] noteImages;
	
	private static int digitWidth = 4;
	private static int noteWidth = 11;
	public static int noteHeight = 5;
	public static final int frameCount = 12;
	public static final int sheetCount = 2;
	public static final int glyphCount = frameCount;
	public static final int framesPerRow = 6;
	
	static
	{		
		try
		{
			Image num0sheet = Image.createImage( "/com/dradanor/img/nums0m.PNG" );
			Image num1sheet = Image.createImage( "/com/dradanor/img/nums1m.PNG" );
		
			
			Image note0sheet = Image.createImage( "/com/dradanor/img/notes0.PNG" );
			Image note1sheet = Image.createImage( "/com/dradanor/img/notes1.PNG" );
		
			
			digitImages = new Image[ sheetCount ][];
			digitImages[ 0 ] = new Image[ frameCount ];
			digitImages[ 1 ] = new Image[ frameCount ];
			
			noteImages = new Image[ sheetCount ][];
			noteImages[ 0 ] = new Image[ frameCount ];
			noteImages[ 1 ] = new Image[ frameCount ];
			
			int xOff, yOff;
			
			// load numbers from the sheet
			
			xOff = 0;
			// Each frame is cut by drawing the whole sheet into a 4x5 image shifted left by the
			// frame offset, so only that frame lands inside it; the digit frames sit side by side
			// in one row.
			for ( int i=0; i<frameCount ; i++ )
			{
				digitImages[0][i] = Image.createImage( 4, 5 );
				Graphics g = digitImages[0][i].getGraphics();
				g.drawImage( num0sheet, -xOff, 0, Graphics.LEFT | Graphics.TOP );
				
				xOff += digitWidth;
			}
			
			xOff = 0;
			for ( int i=0; i<frameCount ; i++ )
			{
				digitImages[1][i] = Image.createImage( 4, 5 );
				Graphics g = digitImages[1][i].getGraphics();
				g.drawImage( num1sheet, -xOff, 0, Graphics.LEFT | Graphics.TOP );
				
				xOff += digitWidth;
			}
			
			// load notes from the sheet
			
			xOff = 0;
			yOff = 0;
			
			for ( int i=0; i<frameCount ; i++ )
			{
				noteImages[0][i] = Image.createImage( noteWidth, noteHeight );
				Graphics g = noteImages[0][i].getGraphics();
				g.drawImage( note0sheet, -xOff, -yOff, Graphics.LEFT | Graphics.TOP );
				
				xOff += noteWidth;
				// After the sixth frame the cut moves to the second row, so frame 7 comes from
				// x=11, y=5.
				if ( i + 1 == framesPerRow )
				{
					yOff = noteHeight;
					xOff = 0;
				}
			}
			
			xOff = 0;
			yOff = 0;
			
			for ( int i=0; i<frameCount ; i++ )
			{
				noteImages[1][i] = Image.createImage( noteWidth, noteHeight );
				Graphics g = noteImages[1][i].getGraphics();
				g.drawImage( note1sheet, -xOff, -yOff, Graphics.LEFT | Graphics.TOP  );
				
				xOff += noteWidth;
				if ( i + 1 == framesPerRow )
				{
					yOff = noteHeight;
					xOff = 0;
				}
			}
		}
		catch ( IOException ioe )
		{
			
		}
	}
	
	public static int drawNumber( Graphics g, int n, int fracDigits, int xO, int yO, int sheet )
	{
		int len = 0;

		int an = Math.abs( n );
		Image[] sheetDigs = digitImages[sheet];
		
		// Example: n=12345 with fracDigits=2 gives 12345/100=123 >= 100, so one digit goes
		// (an=1234); then 1234/10=123 < 1000 stops the loop, and the method draws 4, glyph 10,
		// then 123.
		for ( ; fracDigits > 0 && ( an / digitDivisors[fracDigits] ) >= digitThresholds[fracDigits] ; fracDigits-- )
			an /= 10;
		
		if ( fracDigits > 0 )
		{
			for ( int i = 0 ; i < fracDigits ; i++ )
			{
				g.drawImage( sheetDigs[an % 10], xO - len, yO, Graphics.BOTTOM | Graphics.RIGHT );
				an /= 10;
				len += digitWidth;
			}
			
			g.drawImage( sheetDigs[10], xO - len, yO, Graphics.BOTTOM | Graphics.RIGHT );
			len += digitWidth;
		}
		
		// Digits are emitted lowest first, each one digitWidth further left; the do-while draws a
		// single 0 when the integer part is zero.
		do
		{
			g.drawImage( sheetDigs[an % 10], xO - len, yO, Graphics.BOTTOM | Graphics.RIGHT );
			an /= 10;
			len += digitWidth;
		}
		while ( an != 0 );
			
		if ( n < 0 )
		{
			g.drawImage( sheetDigs[11], xO - len, yO, Graphics.BOTTOM | Graphics.RIGHT );
			len += digitWidth;
		}
		
		return len;
	}
	
	public static int drawNote( Graphics g, int note, int xO, int yO, int sheet )
	{
		g.drawImage( noteImages[sheet][note], xO, yO, Graphics.BOTTOM | Graphics.RIGHT );
		
		return noteWidth;
	}
}
