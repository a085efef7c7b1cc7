package charmap;

import static charmap.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The edit area, Info, CharList and the Unicode name search. */
public class CharmapTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    static String info() throws InterruptedException {
        command("Info");
        return text(waitFor("Info"));
    }

    static List list(String title) throws InterruptedException {
        return (List) waitFor(title);
    }

    static List charList() throws InterruptedException {
        edit("");
        command("CharList");
        return list("CharList");
    }

    /** Browses from the top of CharList down to the row U+0040 ... U+004F. */
    static List row40() throws InterruptedException {
        pick("U+0xxx ->");
        pick("U+00xx ->");
        pick("U+004x ->");
        return list("CharList");
    }

    static String selected(List list) {
        return list.getString(list.getSelectedIndex());
    }

    static void enter(String title, String value) throws InterruptedException {
        ((TextField) ((Form) waitFor(title)).get(0)).setString(value);
        command("OK");
    }

    static List search(String term) throws InterruptedException {
        edit("");
        command("Search Unicode List");
        enter("Search unicode name", term);
        List results = list("Search results");
        // The search thread changes the list while it holds the MIDlet's lock.
        for (int i = 0; i < 1000; i++) {
            synchronized (midlet) {
                if (!results.getString(results.size() - 2).startsWith("(Searching"))
                    return results;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("search did not end");
    }

    @Test
    public void startShowsEditAreaWithItsCommands() throws Exception {
        edit("");
        assertTrue(labels().containsAll(Arrays.asList("Info", "CharMap", "CharList",
            "Search Unicode List", "Disable Unicode Names", "Exit")));
    }

    @Test
    public void infoDescribesCharacterAtCaretOrEndOfText() throws Exception {
        edit("AB");
        assertEquals("At end of string", info());
        edit("AB");
        caretLeft();
        assertEquals("B = U+0042\nLATIN CAPITAL LETTER B", info());
        // Three equal characters at the end: the one after the marker's first occurrence.
        edit("x\u00e9xxx");
        assertEquals("\u00e9 = U+00E9\nLATIN SMALL LETTER E WITH ACUTE", info());
    }

    @Test
    public void unicodeNamesCanBeDisabledAndEnabled() throws Exception {
        edit("AB");
        command("Disable Unicode Names");
        assertTrue(labels().contains("Enable Unicode Names"));
        caretLeft();
        assertEquals("B = U+0042", info());
        charList();
        assertEquals("U+0041 A ", row40().getString(1));
        edit("AB");
        command("Enable Unicode Names");
        assertTrue(labels().contains("Disable Unicode Names"));
        caretLeft();
        assertEquals("B = U+0042\nLATIN CAPITAL LETTER B", info());
    }

    @Test
    public void charListBrowsesDownToCharactersAndInsertsOne() throws Exception {
        List top = charList();
        assertEquals(Arrays.asList("Goto...", "---", "U+0xxx ->"), Arrays.asList(top.getString(0), top.getString(1), top.getString(2)));
        assertEquals("Exit", top.getString(top.size() - 1));
        List row = row40();
        assertEquals("U+0040 @ COMMERCIAL AT", row.getString(0));
        assertEquals("U+00xx ->", row.getString(row.size() - 1));
        pick("U+00xx ->");
        assertEquals("U+004x ->", list("CharList").getString(4));
        pick("U+004x ->");
        pick("U+0041 A LATIN CAPITAL LETTER A");
        assertEquals("A", text(waitFor("Edit area")));
    }

    @Test
    public void gotoSelectsThePositionAndFallsBackToZero() throws Exception {
        charList();
        pick("Goto...");
        enter("Go to position", "3a7");
        assertEquals("U+03A7 \u03a7 GREEK CAPITAL LETTER CHI", selected(list("CharList")));
        charList();
        pick("Goto...");
        enter("Go to position", "x!");
        assertEquals("U+0000 \u0000 NULL", selected(list("CharList")));
    }

    @Test
    public void searchListsMatchesFromAllBlocksAndInsertsOne() throws Exception {
        List results = search("snowman");
        assertEquals(Arrays.asList("U+2603 \u2603 SNOWMAN", "U+26C4 \u26c4 SNOWMAN WITHOUT SNOW",
            "U+26C7 \u26c7 BLACK SNOWMAN", "---", "Exit"), items(results));
        pick("U+2603 \u2603 SNOWMAN");
        assertEquals("\u2603", text(waitFor("Edit area")));
        // The last block is searched too.
        assertEquals("U+FF22 \uff22 FULLWIDTH LATIN CAPITAL LETTER B", search("fullwidth latin capital letter b").getString(0));
        results = search("latin");
        assertEquals(102, results.size());
        assertEquals("(More results found, use more specific search terms)", results.getString(99));
    }

    static java.util.List items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = list.getString(i);
        return Arrays.asList(items);
    }
}
