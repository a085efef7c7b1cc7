package charmap;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas showing a grid of characters, driven by keypad and pointer input.
 */
public final class GlyphGridCanvas extends Canvas {
    /** Host controller */
    private Charmap host;

    /** Font to use for the grid */
    private Font font;
    private int columns = 16;
    private char pageStart = 0x0;
    private char selected = 0x0;
    private int visibleRows = 0;

    /** Keypad legends */
    private static final String[] keyRows = { "123789", "456*0#" };

    /** Touch overlay: 0: off; 1: pager rows; 2: pager rows and keypad; 3: keypad with long press */
    private int touchMode = 0;

    /** Key repeat counter and number of repeats per repeat action */
    private int repeatCount = 0;
    private int repeatDelay = 1;

    /** Repeat emulation: '*' followed by a key acts as a long press of that key */
    private boolean starMode = false;

    /** Navigation mode: the dial keys move the cursor instead of typing hex */
    private boolean navigationMode = false;

    /** Hex digits or command prefix being typed */
    private String input = "";

    /** Access to MIDP 2.0 features, null where they are not available */
    private PlatformBridge bridge;

    /** The currently typed text */
    private String typed = "";

    public GlyphGridCanvas(final Charmap host) {
        this.host = host;
        // The bridge needs MIDP 2.0 classes, so it is only loaded by name when they exist
        try {
            Class.forName("javax.microedition.lcdui.CustomItem");
            bridge = (PlatformBridge) Class.forName("charmap.Midp2Bridge").newInstance();
            bridge.setFullScreen(this, true);
        } catch (Throwable error) {
            bridge = null;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Returns glyph pixels as an array of integers (for comparison).
     * @param font the font of the character
     * @param ch the character to query
     */
    private int[] renderGlyph(final Font font, final char ch) {
        // The image is one pixel larger than the glyph on every side so that drawing at (1,1)
        // keeps ink that overhangs the advance width; the same padding is used for the target, so
        // arrays compare element by element.
        int charHeight = font.getHeight() + 2;
        int charWidth = font.charWidth(ch) + 2;
        Image charImage = Image.createImage(charWidth, charHeight);
        Graphics charGraphics = charImage.getGraphics();
        charGraphics.drawChar(ch, 1, 1, Graphics.LEFT | Graphics.TOP);
        // Requires the bridge; callers reach this only when bridge is non-null, since the
        // constructor sets it to null without MIDP 2.0.
        return bridge.getPixels(charImage, charWidth, charHeight);
    }

    /**
     * Enumerates the ranges that show a different glyph than <ch> in <font>;
     * ranges are stored as pairs of inclusive start/stop values.
     * @param progress the alert that shows the progress
     * @param font the platform-specific font to scan
     * @param ch the character to compare with
     * @param fontNum the number of the scanned font
     * @param fontCount the number of fonts to scan
     * @return an array with the found ranges
     */
    public final int[] findGlyphRanges(final Alert progress, final Font font, final char ch,
            final int fontNum, final int fontCount) {
        Vector runs = new Vector();

        // Characters whose advance width differs from the target's are counted as different
        // without rendering, which also guarantees equal array lengths in the pixel comparison.
        int targetWidth = font.charWidth(ch);
        int[] target = renderGlyph(font, ch);
        // -1 means no open range; otherwise it holds the first codepoint of the current run of
        // differing glyphs.
        int start = -1;

        // Display and bind to progress bar
        progress.setString("Font " + fontNum + " of " + fontCount);
        // Sixteen steps of 0x1000 codepoints each cover the whole 0x0000..0xFFFF plane.
        Gauge bar = new Gauge(null, false, 0x10, 0x0);
        bridge.setIndicator(progress, bar);
        Display.getDisplay(host).setCurrent(progress);

        for (int i = 0; i < 0x10000; i++) {
            if (i % 0x1000 == 0) {
                bar.setValue(i / 0x1000);
            }
            boolean differs = true;
            if (font.charWidth((char) i) == targetWidth) {
                int[] rendered = renderGlyph(font, (char) i);
                differs = false;
                for (int j = 0; j < rendered.length; j++) {
                    if (rendered[j] != target[j]) {
                        differs = true;
                        break;
                    }
                }
            }
            if (differs) {
                if (start == -1) {
                    start = i;
                }
            } else if (start != -1) {
                // The stored range ends one below the first codepoint that matches the target
                // again; for a run 0x41..0x5A the pair is {0x41, 0x5A}.
                runs.addElement(new int[] { start, i - 1 });
                start = -1;
            }
        }
        if (start != -1) {
            // A run still open at 0xFFFF ends with the plane.
            runs.addElement(new int[] { start, 0xFFFF });
        }
        bar.setValue(0x10); // Full

        // Translate the bucket into a more lightweight array
        int[] ranges = new int[runs.size() << 1];
        for (int i = 0; i < runs.size(); i++) {
            int[] bounds = (int[]) runs.elementAt(i);
            ranges[i << 1] = bounds[0];
            ranges[(i << 1) + 1] = bounds[1];
        }

        // Unbind progress indicator
        bridge.setIndicator(progress, null);

        return ranges;
    }

    /**
     * Sanitizes <input> for hex numbers, marks, and destructive editing.
     * This should also be called after all keys have been released.
     */
    private void parseInput() {
        // A lone '*' deletes the last typed character, or opens the command list
        if (input.equals("*") && ! starMode) {
            // With typed text, the lone '*' removes one typed character; with none, it becomes the
            // "*#" command prefix so the command list is shown.
            if (typed.length() > 0) {
                input = "";
                typed = typed.substring(0, typed.length() - 1);
            } else {
                input = "*#";
            }
        }

        // Seek to the currently entered character
        if (input.length() > 0 && input.indexOf('*') == -1) {
            // Only the last six hex digits count, so a long entry never exceeds the parsed range.
            if (input.length() > 6) {
                input = input.substring(input.length() - 6);
            }
            // Values above 0xFFFF wrap into the plane; for "12345" the index is 0x2345.
            int idx = Integer.parseInt(input, 0x10) % 0x10000;
            selected = (char) idx;
            // The page starts on the row containing the selection; with 16 columns and 0x2345,
            // pageStart is 0x2340.
            pageStart = (char) ((idx / columns) * columns);
        }

        // Three equal characters at the end insert the typed text without two of them
        if (input.length() == 0 && typed.length() > 2) {
            char last = typed.charAt(typed.length() - 1);
            // "abccc" inserts "abc": the tripled final character acts as a commit and leaves one
            // copy of itself.
            if (typed.endsWith("" + last + last + last)) {
                host.insertText(typed.substring(0, typed.length() - 2));
                typed = "";
                input = "";
            }
        }
    }

    /**
     * @return the currently used font
     */
    public final Font getFont() {
        return font;
    }

    /**
     * Moves the cursor or appends the selection according to a game action.
     */
    private void moveCursor(final int gameAction) {
        switch (gameAction) {
        case Canvas.LEFT:
            if (selected > 0x0) {
                selected--;
            }
            break;
        case Canvas.RIGHT:
            if (selected < 0xFFFF) {
                selected++;
            }
            break;
        case Canvas.UP:
            // A selection in the first row stays put.
            if (selected >= columns) {
                selected -= columns;
            }
            break;
        case Canvas.DOWN:
            // Keeps the result at or below 0xFFFF so the char does not wrap.
            if (selected < 0x10000 - columns) {
                selected += columns;
            }
            break;
        case Canvas.FIRE:
            // Append text
            typed = typed + selected;
            break;
        // Any other game action, including 0 for unmapped keys, commits the typed text.
        default: // Other actions insert the typed text
            host.insertText(typed);
            typed = "";
            input = "";
        }
    }

    /**
     * @return whether the key is a digit, '#' or '*'
     */
    private static boolean isDialKey(final int keyCode) {
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
            || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR;
    }

    protected final void keyPressed(int keyCode) {
        // A fresh press restarts the counter that keyRepeated uses to detect the first repeat and
        // to throttle by repeatDelay.
        repeatCount = 0;
        // '/' is treated as '#'
        if (keyCode == '/') {
            keyCode = Canvas.KEY_POUND;
        }
        handleKey(keyCode);
    }

    private void handleKey(final int keyCode) {
        // Parsing first applies pending deletion, seek and commit rules to the input left by the
        // previous key.
        parseInput();

        // A key after '*' in repeat emulation
        if (starMode && input.endsWith("*")) {
            // In repeat emulation a second '*' deletes the pending "x*" pair, or falls back to the
            // typed text and then to the command prefix.
            if (keyCode == Canvas.KEY_STAR) { // Destructive editing
                if (input.length() >= 2) {
                    input = input.substring(0, input.length() - 2);
                } else {
                    input = "";
                    if (typed.length() > 0) {
                        typed = typed.substring(0, typed.length() - 1);
                    } else {
                        input = "*#";
                    }
                }
                repaint();
                return;
            } else if (keyCode != Canvas.KEY_POUND) {
                // Press the key and emulate a long press of it
                input = input.substring(0, input.length() - 1);
                handleKey(keyCode);
                // The repeat runs with repeatCount still 0, so the throttle check passes and
                // repeatCount becomes 1 for the first-repeat branches.
                keyRepeated(keyCode);
                repaint();
                return;
            }
        }

        if (isDialKey(keyCode)) {
            if (starMode && input.endsWith("*#")) {
                if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
                    // Emulate a long press of the key
                    input = input.substring(0, input.length() - 2);
                    // Star mode is switched off around the recursion so the '*' or '#' reaches the
                    // normal handling instead of re-entering this branch.
                    starMode = false;
                    handleKey(keyCode);
                    keyRepeated(keyCode);
                    starMode = true;
                    repaint();
                    return;
                }
                // Any other key after a "*#" that follows typed digits discards the whole input.
                if (! input.equals("*#")) {
                    input = "";
                    repaint();
                    return;
                }
            }
            if (starMode) {
                if (keyCode == Canvas.KEY_STAR) {
                    input += "*";
                    repaint();
                    return;
                }
            }
            if (input.equals("*")) {
                if (keyCode == Canvas.KEY_POUND) {
                    input = "*#";
                } else if (keyCode == Canvas.KEY_STAR) {
                    input = "";
                } else {
                    input = "" + (char) keyCode;
                }
            } else if (input.equals("*#")) {
                switch (keyCode) {
                case Canvas.KEY_NUM1:
                    // Integer division then multiplication aligns pageStart down to a row boundary
                    // of the new column count; 0x2345 with 12 columns becomes 0x2340.
                    pageStart /= 0x10;
                    pageStart *= 0x10;
                    columns = 0x10;
                    break;
                case Canvas.KEY_NUM2:
                    pageStart /= 0x0C;
                    pageStart *= 0x0C;
                    columns = 0x0C;
                    break;
                case Canvas.KEY_NUM3:
                    pageStart /= 0x08;
                    pageStart *= 0x08;
                    columns = 0x08;
                    break;
                case Canvas.KEY_NUM8:
                    // Platform-specific fonts are only offered when the bridge is available.
                    host.showFontSelector(bridge != null);
                    break;
                case Canvas.KEY_NUM9:
                    if (bridge != null) {
                        host.showCoverageAnalysis(selected);
                    }
                    break;
                case Canvas.KEY_NUM4:
                    repeatDelay = 1;
                    break;
                case Canvas.KEY_NUM5:
                    repeatDelay = 3;
                    break;
                case Canvas.KEY_NUM6:
                    repeatDelay = 9;
                    break;
                case Canvas.KEY_NUM7:
                    repeatDelay = 27;
                    break;
                case Canvas.KEY_NUM0:
                    starMode = ! starMode;
                    break;
                }
                input = "";
            } else if (navigationMode) {
                switch (keyCode) {
                case Canvas.KEY_NUM1: // Page up
                    // The selection never goes below zero; pageStart is moved by the same
                    // amount so the cursor stays on the same visible row.
                    if (selected >= visibleRows * columns) {
                        selected -= visibleRows * columns;
                        pageStart -= visibleRows * columns;
                    }
                    break;
                case Canvas.KEY_NUM7: // Page down
                    // Keeps the moved selection within 0xFFFF.
                    if (selected < 0x10000 - visibleRows * columns) {
                        selected += visibleRows * columns;
                        pageStart += visibleRows * columns;
                    }
                    break;
                case Canvas.KEY_NUM2: // Up
                    moveCursor(Canvas.UP);
                    break;
                case Canvas.KEY_NUM4: // Left
                    moveCursor(Canvas.LEFT);
                    break;
                case Canvas.KEY_NUM5: // Append
                    moveCursor(Canvas.FIRE);
                    break;
                case Canvas.KEY_NUM6: // Right
                    moveCursor(Canvas.RIGHT);
                    break;
                case Canvas.KEY_NUM8: // Down
                    moveCursor(Canvas.DOWN);
                    break;
                case Canvas.KEY_NUM3: // Seek backwards
                    seekChar(-1);
                    break;
                case Canvas.KEY_NUM9: // Seek forwards
                    seekChar(1);
                    break;
                case Canvas.KEY_POUND:
                    host.showCharInfo(selected);
                    break;
                case Canvas.KEY_NUM0:
                    host.showCodepointInput(Integer.toHexString(selected).toUpperCase());
                    break;
                }
            } else {
                if (keyCode == Canvas.KEY_POUND) {
                    if(input.length() == 0) {
                        host.showCharInfo(selected);
                    } else {
                        input = "";
                    }
                } else if (keyCode == Canvas.KEY_STAR) {
                    // Input mark or destructive editing
                    if (input.length() > 0) {
                        // Start deleting current input
                        input = input.substring(0, input.length() - 1);
                    } else {
                        input = "*";
                    }
                } else {
                    // The key code of a dial key equals its character code, so digits are appended
                    // as '0'..'9'.
                    input += (char) keyCode;
                }
            }
        } else {
            input = "";
            moveCursor(getGameAction(keyCode));
        }
        repaint();
    }

    protected final void keyReleased(final int keyCode) {
        repeatCount = 0;
        // Releasing '*' in navigation mode
        if (navigationMode && keyCode == Canvas.KEY_STAR) {
            // "+" marks a navigation mode just entered by a long '*', so its release only clears
            // that mark instead of deleting typed text.
            if (input.equals("+")) {
                input = "";
            } else if (typed.length() > 0 && ! starMode) {
                typed = typed.substring(0, typed.length() - 1);
            }
        }
        // Parsing on release lets deletion and commit rules take effect once the keys are up.
        parseInput();
        repaint();
    }

    /**
     * Handles key repeat actions.
     *
     * Key mapping:
     *  #: insert the typed text
     *  *: enter/leave navigation mode, or open the codepoint input
     *  <0>, <8>: page down, page up
     *  <7>, <9>: seek backwards, forwards
     *  <1>..<6>: turn the typed digit into the hex letter A..F
     */
    protected final void keyRepeated(final int keyCode) {
        // Only every repeatDelay-th repeat acts; with a delay of 3, repeats 0, 3, 6 and so on are
        // handled.
        if (repeatCount++ % repeatDelay != 0) {
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            host.insertText(typed);
            typed = "";
            input = "";
        } else if (navigationMode && keyCode == Canvas.KEY_STAR) {
            // repeatCount has already been incremented, so 1 means the first repeat of this hold;
            // later repeats do nothing.
            if (repeatCount == 1) {
                navigationMode = false;
            }
        } else if (isDialKey(keyCode) && ! navigationMode) {
            switch (keyCode) {
            case Canvas.KEY_STAR:
                if (repeatCount == 1) {
                    // A long '*' with digits pending opens the codepoint input with them; with
                    // only the mark it enters navigation mode.
                    if (! input.equals("*") && ! input.equals("+")) {
                        host.showCodepointInput(input);
                        break;
                    }
                    input = "+";
                    navigationMode = true;
                }
                break;
            case Canvas.KEY_NUM0:
                input = "";
                if (selected < 0x10000 - visibleRows * columns) {
                    selected += visibleRows * columns;
                    pageStart += visibleRows * columns;
                }
                break;
            case Canvas.KEY_NUM7:
                input = "";
                if (repeatCount == 1) {
                    seekChar(-1);
                }
                break;
            case Canvas.KEY_NUM8:
                input = "";
                if (selected >= visibleRows * columns) {
                    selected -= visibleRows * columns;
                    pageStart -= visibleRows * columns;
                }
                break;
            case Canvas.KEY_NUM9:
                input = "";
                if (repeatCount == 1) {
                    seekChar(1);
                }
                break;
            default:
                // Keys 1..6 map to A..F; the letter replaces the digit only when that digit was
                // the last one typed, so other keys leave input unchanged.
                char digit = (char) ('1' + keyCode - Canvas.KEY_NUM1);
                char letter = (char) ('A' + keyCode - Canvas.KEY_NUM1);
                if (input.endsWith("" + digit)) {
                    input = input.substring(0, input.length() - 1) + letter;
                }
                break;
            }
        } else if (getGameAction(keyCode) != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            handleKey(keyCode);
        } else {
            host.insertText(typed);
            typed = "";
            input = "";
        }
        repaint();
    }

    /**
     * Grid rendering
     */
    public final void paint(final Graphics screen) {
        int fontHeight = font.getHeight();
        // Each column takes two half-cells; glyphs are centred in the middle of their pair.
        int charWidth = getWidth() / columns / 2;
        int gridBottom = getHeight();
        int y = 5 + fontHeight;
        screen.setFont(font);
        screen.setColor(0xFFFFFF);
        screen.fillRect(0, 0, getWidth(), getHeight());
        screen.setColor(0x0000FF);
        String currentStr;
        if (input.length() == 0) {
            currentStr = Integer.toHexString(selected).toUpperCase();
            // Left-pads the hex code to four digits, so 0x41 shows as "0041".
            currentStr = "0000".substring(currentStr.length()) + currentStr;
        } else {
            currentStr = input + "_";
        }
        // Compares references; only the literal "" assigned elsewhere matches, not an equal string
        // built at run time.
        if (navigationMode && input == "") {
            currentStr = "(" + currentStr + ")";
        }
        if (starMode) {
            currentStr = "(*) " + currentStr;
        }
        screen.drawString(currentStr, 0, 0, Graphics.LEFT | Graphics.TOP);
        screen.setColor(0x000000);
        screen.drawString(typed, getWidth() / 2, 0, Graphics.LEFT | Graphics.TOP);
        screen.drawLine(0, fontHeight, getWidth(), fontHeight);
        if (touchMode != 0) {
            screen.setColor(0xFF0000);
            screen.drawString("PtrEmu", getWidth() / 4, 0, Graphics.TOP | Graphics.LEFT);
            screen.drawString("Done", getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
            screen.drawString("PgUp", 0, y, Graphics.TOP | Graphics.LEFT);
            screen.drawString("Up", getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            screen.drawString("Scan", getWidth(), y, Graphics.TOP | Graphics.RIGHT);
            y += fontHeight;
            if (touchMode == 1) {
                // The overlay takes one row for the lower pager line, and with the keypad three
                // rows in total.
                gridBottom -= fontHeight;
            } else {
                gridBottom -= fontHeight * 3;
            }
            screen.setColor(0x000000);
        }
        if (input.equals("*#") && ! starMode) {
            screen.drawString("Commands:", charWidth, y, Graphics.LEFT | Graphics.TOP);
            y += fontHeight;
            screen.drawString("0: Repeat emulation", charWidth, y, Graphics.LEFT | Graphics.TOP);
            y += fontHeight;
            screen.drawString("1-3: 16/12/8 columns", charWidth, y, Graphics.LEFT | Graphics.TOP);
            y += fontHeight;
            screen.drawString("4-7: Repeat delay", charWidth, y, Graphics.LEFT | Graphics.TOP);
            y += fontHeight;
            screen.drawString("8: Select Font", charWidth, y, Graphics.LEFT | Graphics.TOP);
            y += fontHeight;
            if (bridge != null) {
                screen.drawString("9: Coverage Analysis", charWidth, y, Graphics.LEFT | Graphics.TOP);
                y += fontHeight;
            }
            screen.drawString("*/#: Back", charWidth, y, Graphics.LEFT | Graphics.TOP);
            // Advances y to the bottom so the overlay rows below are placed as after a full grid.
            while (y + fontHeight < gridBottom) {
                y += fontHeight;
            }
        } else {
            // Keep the selection on the visible page
            while (selected < pageStart) {
                pageStart -= columns;
            }
            // visibleRows is 0 until the first full paint, so the page is only moved down once the
            // row count is known.
            while (visibleRows != 0 && selected >= pageStart + visibleRows * columns) {
                pageStart += columns;
            }
            int currentChar = pageStart;
            while (y + fontHeight < gridBottom) {
                for (int x = 0; x < columns; x++) {
                    if (currentChar == selected) {
                        screen.fillRect(charWidth * 2 * x, y, charWidth * 2, fontHeight);
                        screen.setColor(0xFFFFFF);
                    }
                    // Cells after the last codepoint 0xFFFF stay empty.
                    if (currentChar <= 0xFFFF) {
                        screen.drawChar((char) currentChar, charWidth * (1 + 2 * x), y, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (currentChar == selected) {
                        screen.setColor(0x000000);
                    }
                    currentChar++;
                }
                y += fontHeight;
            }
            // Rows on this page, empty ones included, used by paging and by pointer hit tests.
            visibleRows = (currentChar - pageStart) / columns;
            if (selected >= currentChar) {
                // If the selection lies below the last drawn row, the page advances one row and
                // paint is requested again.
                pageStart += columns;
                repaint();
            }
        }
        if (touchMode != 0) {
            screen.setColor(0xFF0000);
            screen.drawString("PgDn", 0, y, Graphics.TOP | Graphics.LEFT);
            screen.drawString("Down", getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            screen.drawString("Scan", getWidth(), y, Graphics.TOP | Graphics.RIGHT);
            if (touchMode != 1) {
                for (int i = 0; i < keyRows.length; i++) {
                    y += fontHeight;
                    for (int j = 0; j < keyRows[i].length(); j++) {
                        screen.drawChar(keyRows[i].charAt(j), charWidth * (2 * j + 5), y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (touchMode == 3) {
                    screen.fillRect(0, y - fontHeight, charWidth * 4, fontHeight * 2);
                    screen.setColor(0xFFFFFF);
                }
                screen.drawString("Long", charWidth * 2, y - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    /**
     * Moves the selection to the next boundary the host reports in the given
     * direction; if there is none, skips the characters that have the width of
     * the selected one.
     * @param dir 1: forwards; -1: backwards
     */
    private void seekChar(int dir) {
        int ch = host.nextBoundary(selected, dir);
        if (ch == selected) {
            // Limits the width scan to 2560 steps so a long run of equal widths ends the seek.
            int counter = (1 << 8) * 10;
            // Seek out of the current block
            int len = font.charWidth(selected);
            // Stops on the first codepoint whose advance width differs from the selection's, or at
            // either end of the plane.
            while (ch >= 0 && ch < 0x10000 && counter-- > 0 && font.charWidth((char) ch) == len) {
                ch += dir;
            }
        }
        // Out-of-range results leave the selection unchanged.
        if (ch < 0x10000 && ch >= 0) {
            selected = (char) ch;
            pageStart = (char) ((ch / columns) * columns);
        }
    }

    /**
     * Pointer input handler.
     * The header line holds codepoint input, the touch overlay switch, removal
     * of the last typed character and "Done"; below it are the grid and, with
     * the overlay, the pager and keypad rows.
     */
    protected final void pointerPressed(final int x, final int y) {
        int fontHeight = font.getHeight();
        int charWidth = getWidth() / columns / 2;
        int line = 5 + fontHeight;
        if (y < line) {
            if (x < getWidth() / 4) {
                host.showCodepointInput(Integer.toHexString(selected).toUpperCase());
            } else if (x < getWidth() / 2) {
                // Taps cycle 0, 1, 2; mode 3 is reached only from the keypad.
                touchMode = (touchMode + 1) % 3;
            } else if (x < getWidth() * 3 / 4) {
                if (typed.length() > 0) {
                    host.showCharInfo(typed.charAt(typed.length() - 1));
                    typed = typed.substring(0, typed.length() - 1);
                }
            } else {
                host.insertText(typed);
                typed = "";
                input = "";
            }
        } else {
            // Row index counted from the first grid row below the header line.
            int ty = (y - line) / fontHeight;
            int tx = x / (charWidth * 2);
            if (touchMode != 0) {
                // Pager buttons
                if (--ty == -1) {
                    if (x < getWidth() / 4) {
                        if (selected >= visibleRows * columns) {
                            selected -= visibleRows * columns;
                            pageStart -= visibleRows * columns;
                        }
                    } else if (x < getWidth() * 3 / 4) {
                        if (selected >= columns) {
                            selected -= columns;
                            pageStart -= columns;
                        }
                    } else {
                        seekChar(-1);
                    }
                    input = "";
                } else if (ty == visibleRows) {
                    if (x < getWidth() / 4) {
                        if (selected < 0x10000 - visibleRows * columns) {
                            selected += visibleRows * columns;
                            pageStart += visibleRows * columns;
                        }
                    } else if (x < getWidth() * 3 / 4) {
                        if (selected < 0x10000 - columns) {
                            selected += columns;
                            pageStart += columns;
                        }
                    } else {
                        seekChar(1);
                    }
                    input = "";
                } else if (touchMode != 1 && ty > visibleRows && ty < visibleRows + 3) {
                    // Keypad rows
                    if (tx < 2) {
                        // Toggles between keypad modes 2 and 3, switching long press on or off.
                        touchMode = 5 - touchMode;
                    } else if (tx < 8) {
                        char key = keyRows[ty - visibleRows - 1].charAt(tx - 2);
                        // Keypad legends are the characters whose codes equal the dial key codes,
                        // so they can be fed to the key handlers directly.
                        keyPressed(key);
                        if (touchMode == 3) {
                            keyRepeated(key);
                        }
                        keyReleased(key);
                        // Long press applies to one key only; the overlay returns to plain keypad
                        // mode.
                        touchMode = 2;
                    }
                }
            }
            // Select the character
            if ((input.equals("*#") && ! starMode) || ty < 0 || ty >= visibleRows || tx >= columns
                    || pageStart + ty * columns + tx > 0xFFFF) {
                repaint();
                return;
            }
            selected = (char) (pageStart + ty * columns + tx);
            typed += selected;
        }
        repaint();
    }

    /**
     * Sets the input specification.
     * @param input the string to use, interpreted as hex
     */
    public final void setInput(String input) {
        // Drop the characters that are no hex digits
        input = input.toUpperCase();
        for (int i = 0; i < input.length(); i++) {
            if ("0123456789ABCDEF".indexOf(input.charAt(i)) == -1) {
                // Removing a character shifts the rest left, so the index is stepped back to test
                // the same position again.
                input = input.substring(0, i) + input.substring(i + 1);
                i--;
            }
        }
        if (input.length() > 6) {
            input = input.substring(input.length() - 6);
        }
        this.input = input;
        parseInput();
        // In navigation mode the input only seeks; the hex text is not kept as pending input.
        if (navigationMode) {
            this.input = "";
        } else {
            this.input = input;
        }
    }

    /**
     * Sets the grid font, by specifier if the bridge is available and one is given.
     */
    public final void setFont(final int specifier, final int family, final int style, final int size) {
        if (specifier != -1 && bridge != null) {
            // The bridge resolves the platform-specific font specifier; other parameters are
            // ignored then.
            this.font = bridge.getFont(specifier);
            return;
        }
        this.font = Font.getFont(family, style, size);
    }
}
