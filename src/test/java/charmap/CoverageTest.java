/*
 * Drives a coverage analysis from the glyph grid, with 'A' as the invalid codepoint, and checks
 * the ranges it reports, how a saved "Coverage" record store changes CharList and grid navigation,
 * and the per-font report. The constants are positions in the analysis form's mode choice group,
 * so their order must match that group's entries.
 */
package charmap;

import static charmap.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Coverage analysis with 'A' as the invalid codepoint, and the saved coverage in use. */
public class CoverageTest {
    static final int DO_NOTHING = 0, ANALYZE = 1, SAVE = 2, ALL_FONTS = 3, REMOVE = 4, SHOW = 5;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    /**
     * Always starts from the grid seeked to U+0041 before "*9" opens the form. Item 0 is the
     * invalid-codepoint text field and item 2 is the mode choice group.
     */
    static void analysis(String invalid, int mode) throws InterruptedException {
        GridTest.grid();
        GridTest.seek("41");
        keys("*9");
        Form form = (Form) waitFor("Coverage Analysis");
        ((TextField) form.get(0)).setString(invalid);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(mode, true);
        command("OK");
    }

    /** Runs an analysis that reports into the edit area, and returns the report. */
    static String report(int mode) throws InterruptedException {
        analysis("A", mode);
        // Waits up to 300000 ms (five minutes), since the analysis walks the whole plane.
        return text(waitFor("Edit area", 300000));
    }

    static boolean coverageSaved() throws Exception {
        // listRecordStores returns null when the MIDlet has no record stores at all, so null
        // counts as nothing saved.
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("Coverage");
    }

    @Test
    public void analyzeReportsRangesUpToTheEndOfThePlane() throws Exception {
        // An empty invalid string and DO_NOTHING both return to the grid without producing a
        // report.
        analysis("", ANALYZE);
        waitFor("GlyphGridCanvas");
        analysis("A", DO_NOTHING);
        waitFor("GlyphGridCanvas");
        String ranges = report(ANALYZE);
        // Excluding 0x41 splits the first range, giving 0000-0040 and then a range from 0042.
        assertTrue(ranges, ranges.startsWith("\n[SS]: 0000-0040, 0042-"));
        assertTrue(ranges, ranges.endsWith("-FFFF"));
    }

    @Test
    public void savedCoverageFiltersCharListAndSeekUntilRemoved() throws Exception {
        String ranges = report(ANALYZE);
        analysis("A", SAVE);
        waitFor("GlyphGridCanvas", 300000);
        assertTrue(coverageSaved());
        // SHOW must print exactly the ranges that the earlier ANALYZE produced, which is the data
        // that SAVE stored.
        assertEquals(ranges, report(SHOW));

        List top = CharmapTest.charList();
        assertEquals("Ignore coverage", top.getString(1));
        pick("Goto...");
        CharmapTest.enter("Go to position", "42");
        List row = (List) waitFor("CharList");
        assertEquals("U+0042 B LATIN CAPITAL LETTER B", CharmapTest.selected(row));
        // While coverage is in use, row 0x4x lists @ and then B at index 1, so 'A' is skipped.
        assertEquals("U+0040 @ COMMERCIAL AT", row.getString(0));
        assertEquals("U+0042 B LATIN CAPITAL LETTER B", row.getString(1));

        GridTest.grid();
        GridTest.seek("30");
        // A long '*' toggles navigation mode. From 0x30, '9' lands on B rather than A.
        longKey('*');
        key('9');
        assertEquals("B = U+0042", GridTest.selection());
        key('9');
        assertEquals("\u0392 = U+0392", GridTest.selection());
        key('3');
        assertEquals("\u0390 = U+0390", GridTest.selection());
        longKey('*');

        CharmapTest.charList();
        pick("Ignore coverage");
        // The entry toggles, and with coverage ignored, index 1 of the row holds 'A' again. "Use
        // coverage" is picked afterwards to restore the state for the later steps.
        assertEquals("Use coverage", ((List) waitFor("CharList")).getString(1));
        assertEquals("U+0041 A LATIN CAPITAL LETTER A", CharmapTest.row40().getString(1));
        CharmapTest.charList();
        pick("Use coverage");

        analysis("A", REMOVE);
        waitFor("GlyphGridCanvas");
        assertFalse(coverageSaved());
        // After REMOVE, the second CharList entry goes back to the plain separator.
        assertEquals("---", CharmapTest.charList().getString(1));
    }

    @Test
    public void analyzeAllFontsReportsEveryFont() throws Exception {
        // substring(1) drops the report's leading newline, leaving one line per font: 72 in all,
        // from [SM] through [PBIUL], with at least one font reported as "same".
        String[] fonts = report(ALL_FONTS).substring(1).split("\n");
        assertEquals(72, fonts.length);
        assertTrue(fonts[0], fonts[0].startsWith("[SM]: 0000-0040, 0042-"));
        assertEquals("[PBIUL]: ", fonts[71].substring(0, 9));
        assertTrue(Arrays.toString(fonts).indexOf("]: same") > 0);
    }
}
