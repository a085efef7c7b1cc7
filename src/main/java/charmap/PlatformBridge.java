/*
 * Declares the MIDP 2.0 operations the grid canvas uses through an implementation loaded by name:
 * progress indicators, glyph pixel reading, fonts by specifier and full-screen mode.
 */
package charmap;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * Access to MIDP 2.0 features that not every device provides.
 */
public interface PlatformBridge {
    /**
     * The canvas passes a null gauge to unbind the indicator after a glyph scan.
     */
    void setIndicator(Alert alert, Gauge bar);

    /**
     * The canvas compares two results element by element, so glyphs of equal width must give
     * arrays of equal length.
     */
    int[] getPixels(Image img, int w, int h);

    Font getFont(int specifier);

    void setFullScreen(Canvas canvas, boolean state);
}
