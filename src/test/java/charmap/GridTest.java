package charmap;

import static charmap.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The glyph grid: typing, commands, navigation mode, codepoint input, fonts and pointer taps. */
public class GridTest {
    static final int FIRE = -5, RIGHT = -4, DOWN = -2;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    static void grid() throws InterruptedException {
        edit("");
        command("CharMap");
        waitFor("GlyphGridCanvas");
    }

    /** Types hex digits, which seek, then clears them with '#'. */
    static void seek(String hex) {
        keys(hex);
        key('#');
    }

    /** The selection, as '#' reports it. */
    static String selection() throws InterruptedException {
        key('#');
        String info = text(waitFor("Info"));
        command("OK");
        waitFor("GlyphGridCanvas");
        return info.substring(0, info.indexOf('\n', 1));
    }

    @Test
    public void typingSeeksMovesAppendsAndInserts() throws Exception {
        grid();
        seek("41");
        key(DOWN);
        assertEquals("Q = U+0051", selection());
        seek("41");
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        key('*');
        key(FIRE);
        key(FIRE);
        key(FIRE);
        // "ABBB": the third equal character inserts the text without two of them.
        assertEquals("AB", text(waitFor("Edit area")));
        command("CharMap");
        key(FIRE);
        longKey('#');
        assertEquals("ABB", text(waitFor("Edit area")));
    }

    @Test
    public void shortStarWithNothingTypedShowsCommands() throws Exception {
        grid();
        keys("*2");
        seek("0");
        key(DOWN);
        assertEquals("\u000c = U+000C", selection());
        keys("*1*0");
        // Repeat emulation: '*' then 1 acts as a long 1, which types A.
        seek("*1");
        assertEquals("\n = U+000A", selection());
        keys("**0");
        keys("*#");
        key(DOWN);
        assertEquals("\u001a = U+001A", selection());
    }

    static int codepoint(String selection) {
        return Integer.parseInt(selection.substring(selection.indexOf("U+") + 2), 16);
    }

    @Test
    public void navigationModeMovesPagesSeeksAndLeaves() throws Exception {
        grid();
        seek("10");
        longKey('*');
        key('2');
        assertEquals("\u0000 = U+0000", selection());
        key('7');
        key('1');
        assertEquals("\u0000 = U+0000", selection());
        keys("86645");
        assertEquals("\u0011 = U+0011", selection());
        key('9');
        int forward = codepoint(selection());
        assertTrue(forward > 0x11);
        key('3');
        assertTrue(codepoint(selection()) < forward);
        key('0');
        enter("Edit codepoint", "263a");
        assertEquals("\u263a = U+263A", selection());
        longKey('*');
        seek("41");
        assertEquals("A = U+0041", selection());
        longKey('#');
        assertEquals("\u0011", text(waitFor("Edit area")));
    }

    static void enter(String title, String value) throws InterruptedException {
        CharmapTest.enter(title, value);
        waitFor("GlyphGridCanvas");
    }

    @Test
    public void editCodepointFormMovesSelectionOrCancels() throws Exception {
        grid();
        keys("12");
        longKey('*');
        enter("Edit codepoint", "263a");
        key('#');
        assertEquals("\u263a = U+263A", selection());
        tap(1, 1);
        assertEquals("263A", ((TextField) ((Form) waitFor("Edit codepoint")).get(0)).getString());
        command("Cancel");
        waitFor("GlyphGridCanvas");
        assertEquals("\u263a = U+263A", selection());
    }

    static Form fontSelector() throws InterruptedException {
        keys("*8");
        return (Form) waitFor("Select font");
    }

    static void selectFont(Form form, int face, int size) throws InterruptedException {
        ((ChoiceGroup) form.get(1)).setSelectedIndex(face, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(size, true);
        command("OK");
        waitFor("GlyphGridCanvas");
    }

    @Test
    public void selectFontSetsTheGridFont() throws Exception {
        grid();
        Form form = fontSelector();
        assertEquals("Specifier", form.get(0).getLabel());
        selectFont(form, 1, 2);
        form = fontSelector();
        assertEquals("Monospace", ((ChoiceGroup) form.get(1)).getString(((ChoiceGroup) form.get(1)).getSelectedIndex()));
        assertEquals("Large", ((ChoiceGroup) form.get(3)).getString(((ChoiceGroup) form.get(3)).getSelectedIndex()));
        selectFont(form, 0, 1);
    }

    /** The first screen row at or below y with a red overlay legend in the left quarter. */
    static int redRow(int y) {
        int[] row = new int[44];
        for (; y < screen.getHeight(); y++) {
            screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int i = 0; i < row.length; i++)
                if ((row[i] & 0xFFFFFF) == 0xFF0000)
                    return y;
        }
        throw new AssertionError("no overlay row below " + y);
    }

    @Test
    public void pointerOverlayPagesTypesAndInserts() throws Exception {
        grid();
        seek("40");
        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), line = 5 + h;
        tap(60, 1);
        tap(15, line + h + 1);
        tap(88, line + 1);
        tap(25, line + h + 1);
        tap(100, 1);
        assertEquals("2 = U+0032\nDIGIT TWO", text(waitFor("Info")));
        command("OK");
        tap(60, 1);
        int pager = redRow(line + h);
        tap(88, pager);
        tap(75, pager + 2 * h);
        assertEquals("B = U+0042\nLATIN CAPITAL LETTER B", text(waitFor("Info")));
        command("OK");
        tap(5, pager + h);
        tap(25, pager + h);
        tap(75, pager + 2 * h);
        assertEquals("\n = U+000A", selection());
        tap(60, 1);
        tap(170, 1);
        assertEquals("A", text(waitFor("Edit area")));
    }
}
