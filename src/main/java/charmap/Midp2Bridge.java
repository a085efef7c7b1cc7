package charmap;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * MIDP 2.0 implementation of the platform bridge; loaded by name.
 */
public class Midp2Bridge implements PlatformBridge {
    public final void setIndicator(Alert alert, Gauge bar) {
        try {
            // On such hosts the IllegalArgumentException is swallowed, so the alert keeps working
            // without a bar.
            alert.setIndicator(bar);
        } catch (IllegalArgumentException e) {
            // Some hosts refuse every gauge as an indicator; the analysis then runs without one.
        }
    }

    /**
     * The caller must keep w and h within the image, since getRGB rejects a larger region; a 16x16
     * image gives 256 ints.
     */
    public final int[] getPixels(Image img, int w, int h) {
        // One int per pixel, row by row, with scan length equal to the width.
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    public final Font getFont(int specifier) {
        return Font.getFont(specifier);
    }

    public final void setFullScreen(Canvas canvas, boolean flag) {
        // Full-screen mode is always enabled; the flag argument is not used.
        canvas.setFullScreenMode(true);
    }
}
