/*
 * Runs a MIDP character-map tool built around a text edit box, where chosen characters are
 * inserted at the caret. Its commands lead to a glyph canvas, a drill-down list of the 16-bit
 * range, per-character info and a name search. Names come from UTF-8 resources /u0.txt to
 * /u31.txt, one per 2048 codepoints, where each line is the codepoint's own character followed by
 * its name. commandAction drives the screens, and run serves both deferred screen switches through
 * callSerially and background work (name search, coverage analysis) on new threads. Coverage lives
 * in the record store "Coverage": record 1 is a 32-byte bitmap of the 256 pages, followed by one
 * 32-byte bitmap per marked page in ascending page order, and inputForm's title decides what OK
 * and Cancel do.
 */
package charmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Charmap extends MIDlet implements Runnable, CommandListener {
	private Command exitCommand, infoCommand, charMapCommand, charListCommand;
	private Command listExitCommand, okCommand, cancelCommand, searchCommand;
	private Command unicodeNamesCommand;
	private List resultList;
	private Form inputForm;
	private TextField inputField;
	private StringItem noteItem;
	private ChoiceGroup specifierGroup, faceGroup, styleGroup, sizeGroup;
	private ChoiceGroup analysisModeGroup;
	private TextBox editBox;
	private Alert infoAlert, analyzingAlert;
	private GlyphGridCanvas editor;
	/**
	 * True only when /u0.txt is found at startup; the names command then toggles it, and
	 * describeChar and showCharInfo skip name lookups while it is false.
	 */
	private boolean unicodeNames = false;
	/**
	 * currentReader sits just after the entry for lastCodepoint inside block currentBlock, and
	 * cachedName is that entry's name, or null once the reader hit its end. lastQueried is the
	 * last codepoint asked for, so a query between lastQueried and lastCodepoint is known to have
	 * no entry.
	 */
	private Reader currentReader = null;
	private int currentBlock = -1, lastCodepoint = -1, lastQueried = -1;
	private String cachedName = null;
	/**
	 * Open coverage store or null; coverageIndex holds its record 1, one bit per 256-codepoint
	 * page, and pageBits caches the bitmap of page currentPage, where -1 means nothing is cached.
	 */
	private RecordStore coverageStore;
	private byte[] coverageIndex, pageBits;
	private int currentPage;
	/**
	 * When true, hasCoverage reports every codepoint as covered; it is forced true whenever no
	 * store is open.
	 */
	private boolean ignoreCoverage;
	/**
	 * Screen that run switches to when invoked through callSerially; while it is set, run does
	 * nothing else and then clears it.
	 */
	private Displayable nextScreen;
	/**
	 * Cleared to stop a running name search; the search thread checks it under the object lock.
	 */
	private boolean searching = false;

	/**
	 * Builds every screen once; any exception goes to infoAlert, whose non-empty text makes
	 * startApp show the alert instead of the edit box.
	 */
	public Charmap() {
		try {
			exitCommand = new Command("Exit", Command.EXIT, 10);
			infoCommand = new Command("Info", Command.SCREEN, 1);
			charMapCommand = new Command("CharMap", Command.SCREEN, 1);
			charListCommand = new Command("CharList", Command.SCREEN, 1);
			listExitCommand = new Command("Exit", Command.BACK, 10);
			okCommand = new Command("OK", Command.SCREEN, 1);
			cancelCommand = new Command("Cancel", Command.BACK, 10);
			searchCommand = new Command("Search Unicode List", Command.SCREEN, 5);
			unicodeNamesCommand = new Command("Disable Unicode Names", Command.SCREEN, 6);
			inputForm = new Form("", new Item[] {
				inputField = new TextField("", "", 4, TextField.ANY)
			});
			inputForm.addCommand(okCommand);
			inputForm.addCommand(cancelCommand);
			inputForm.setCommandListener(this);
			specifierGroup = new ChoiceGroup("Specifier", Choice.EXCLUSIVE,
				new String[] { "None (select below)", "Static text", "Input text" }, null);
			faceGroup = new ChoiceGroup("Face", Choice.EXCLUSIVE,
				new String[] { "System", "Monospace", "Proportional" }, null);
			styleGroup = new ChoiceGroup("Style", Choice.MULTIPLE,
				new String[] { "Bold", "Italic", "Underlined" }, null);
			sizeGroup = new ChoiceGroup("Size", Choice.EXCLUSIVE,
				new String[] { "Medium", "Small", "Large" }, null);
			noteItem = new StringItem("Note", "Coverage analysis will have to draw every character into a temporary image to determine if it is the same as the selected invalid codepoint. This can take a lot of time. The result can be either saved or added to the edit area.");
			analysisModeGroup = new ChoiceGroup("Analysis Mode", Choice.EXCLUSIVE,
				new String[] { "Do nothing", "Analyze", "Analyze and save", "Analyze all fonts", "Remove analysis results", "Show analysis results" }, null);
			infoAlert = new Alert("Info", "", null, null);
			analyzingAlert = new Alert("Analyzing coverage", "", null, null);
			analyzingAlert.setTimeout(Alert.FOREVER);
			editBox = new TextBox("Edit area", "", 1024, TextField.ANY);
			editBox.addCommand(charMapCommand);
			editBox.addCommand(infoCommand);
			editBox.addCommand(charListCommand);
			// Name lookups and search are offered only when block 0's name file exists, and the
			// probe reader is closed straight away.
			Reader r = openBlock(0);
			if (r != null) {
				unicodeNames = true;
				editBox.addCommand(searchCommand);
				editBox.addCommand(unicodeNamesCommand);
				r.close();
			}
			editBox.addCommand(exitCommand);
			editBox.setCommandListener(this);
			closeCoverageStore();
			try {
				// Opened without creating it, so a missing store throws
				// RecordStoreNotFoundException and coverage stays off.
				coverageStore = RecordStore.openRecordStore("Coverage", false);
				coverageIndex = coverageStore.getRecord(1);
			} catch (RecordStoreNotFoundException e) {
				coverageStore = null;
			}
			ignoreCoverage = coverageStore == null;
			currentPage = -1;
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * Builds the list form "U+XXXX c name". The hex is zero-padded to four digits, so the
	 * character sits at index 7, which the list selection handler reads back. Names come from the
	 * cached lookup, which suits ascending runs of codepoints.
	 */
	private String describeChar(char ch) {
		String hex = "0000" + Integer.toHexString(ch).toUpperCase();
		String description = "";
		if (unicodeNames)
			description = lookupName(ch, true);
		return "U+" + hex.substring(hex.length() - 4) + " " + ch + " " + description;
	}

	public final void insertText(String text) {
		editBox.insert(text, editBox.getCaretPosition());
		Display.getDisplay(this).setCurrent(editBox);
	}

	/**
	 * Drops the cached lookup reader and resets its block and name, so the next cached lookup
	 * reopens a file.
	 */
	private void closeReader() throws IOException {
		if (currentReader != null) {
			currentReader.close();
			currentReader = null;
			currentBlock = -1;
			cachedName = null;
		}
	}

	/**
	 * Closing the store also turns coverage off, so hasCoverage no longer reads from it.
	 */
	private void closeCoverageStore() throws RecordStoreException {
		if (coverageStore != null) {
			coverageStore.closeRecordStore();
			coverageStore = null;
			ignoreCoverage = true;
		}
	}

	/**
	 * Called on the event thread under the object lock, the same lock the search thread takes for
	 * list changes. Screens reached from a list selection are not set here; they are stored in
	 * nextScreen and shown by run through callSerially.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		try {
			// List entries are told apart by their text. Entries ending in "->" descend or ascend
			// a level, "U+" entries longer than 7 characters are characters, and lines such as
			// "---" or the progress line switch nothing. Any selection stops a running search.
			if (c == List.SELECT_COMMAND) {
				searching = false;
				String text = resultList.getString(resultList.getSelectedIndex());
				if (text.equals("Exit")) {
					nextScreen = editBox;
				} else if (text.equals("Goto...")) {
					inputForm.setTitle("Go to position");
					inputField.setLabel("Position");
					inputField.setString("");
					inputField.setMaxSize(4);
					nextScreen = inputForm;
				} else if (text.equals("Ignore coverage")) {
					ignoreCoverage = true;
					showCharList("U+", "xxx ->");
					nextScreen = resultList;
				} else if (text.equals("Use coverage")) {
					ignoreCoverage = coverageStore == null;
					showCharList("U+", "xxx ->");
					nextScreen = resultList;
				} else if (text.endsWith("->")) {
					// Splits at the first x: "U+3xxx ->" gives prefix "U+3" and suffix "xx ->",
					// one level down. The parent entry "U+34xx ->" gives "U+34" and "x ->", the
					// list of rows in page 34.
					int start = text.indexOf("x");
					showCharList(text.substring(0, start), text.substring(start + 1));
					nextScreen = resultList;
				} else if (text.startsWith("U+") && text.length() > 7) {
					insertText("" + text.charAt(7));
					nextScreen = editBox;
				}
				// run performs the switch later on the event thread and clears nextScreen.
				if (nextScreen != null)
					Display.getDisplay(this).callSerially(this);
			} else if (c == okCommand) {
				// OK acts on whatever the form title currently says, so each show method sets the
				// title before displaying the form.
				if (inputForm.getTitle().equals("Go to position")) {
					int position;
					try {
						// The position is read as hex, and non-numeric input falls back to 0.
						position = Integer.parseInt(inputField.getString(), 16);
					} catch (NumberFormatException e) {
						position = 0;
					}
					// Lists the 16-codepoint row holding the position: 0x1F4A gives row 1F4 and
					// the list for prefix "U+1F4".
					String page = "000" + Integer.toHexString(position / 16).toUpperCase();
					showCharList("U+" + page.substring(page.length() - 3), " ->");
					// The entry of that codepoint is selected, or the next listed one where
					// coverage hides it.
					int index = 0;
					for (int cp = position - position % 16; cp < position; cp++)
						if (hasCoverage(cp, 4))
							index++;
					resultList.setSelectedIndex(index, true);
					Display.getDisplay(this).setCurrent(resultList);
				} else if (inputForm.getTitle().equals("Edit codepoint")) {
					editor.setInput(inputField.getString());
					Display.getDisplay(this).setCurrent(editor);
				} else if (inputForm.getTitle().equals("Search unicode name")) {
					// Each search gets a fresh list holding the separator, a progress line at
					// index 1 and Exit; run inserts results before the separator and keeps the
					// progress line just after it.
					resultList = new List("Search results", List.IMPLICIT);
					resultList.addCommand(listExitCommand);
					resultList.setCommandListener(this);
					resultList.append("---", null);
					resultList.append("(Searching... 0%)", null);
					resultList.append("Exit", null);
					resultList.setSelectedIndex(1, true);
					searching = true;
					new Thread(this).start();
					Display.getDisplay(this).setCurrent(resultList);
				} else if (inputForm.getTitle().equals("Select font")) {
					// Restores the form to its single text field by removing the groups that
					// showFontSelector added.
					while (inputForm.size() > 0)
						inputForm.delete(0);
					inputForm.append(inputField);
					// The style bits add up as MIDP defines them (bold 1, italic 2, underlined 4),
					// so bold plus underlined gives 5.
					int style = (styleGroup.isSelected(0) ? Font.STYLE_BOLD : 0) + (styleGroup.isSelected(1) ? Font.STYLE_ITALIC : 0);
					style += styleGroup.isSelected(2) ? Font.STYLE_UNDERLINED : 0;
					// Choice indexes map to MIDP constants in the order of each group's entries.
					// Face index times 32 gives SYSTEM 0, MONOSPACE 32 and PROPORTIONAL 64, and
					// size index times 8 gives MEDIUM 0, SMALL 8 and LARGE 16. The specifier index
					// minus one gives -1 for None.
					editor.setFont(specifierGroup.getSelectedIndex() - 1, faceGroup.getSelectedIndex() << 5, style, sizeGroup.getSelectedIndex() << 3);
					Display.getDisplay(this).setCurrent(editor);
				} else if (inputForm.getTitle().equals("Coverage Analysis")) {
					while (inputForm.size() > 0)
						inputForm.delete(0);
					inputForm.append(inputField);
					// run still reads the one-character invalid codepoint from the field; only its
					// limit goes back to 4.
					inputField.setMaxSize(4);
					analyzingAlert.setString("Initializing");
					// The alert is shown first, so the screen that the analysis shows next follows it.
					Display.getDisplay(this).setCurrent(analyzingAlert);
					new Thread(this).start();
				}
			} else if (c == listExitCommand) {
				searching = false;
				Display.getDisplay(this).setCurrent(editBox);
			} else if (c == cancelCommand) {
				if (inputForm.getTitle().equals("Edit codepoint")) {
					Display.getDisplay(this).setCurrent(editor);
				} else if (inputForm.getTitle().equals("Go to position")) {
					Display.getDisplay(this).setCurrent(resultList);
				} else if (inputForm.getTitle().equals("Search unicode name")) {
					Display.getDisplay(this).setCurrent(editBox);
				} else if (inputForm.getTitle().equals("Select font")) {
					while (inputForm.size() > 0)
						inputForm.delete(0);
					inputForm.append(inputField);
					Display.getDisplay(this).setCurrent(editor);
				} else if (inputForm.getTitle().equals("Coverage Analysis")) {
					while (inputForm.size() > 0)
						inputForm.delete(0);
					inputForm.append(inputField);
					inputField.setMaxSize(4);
					Display.getDisplay(this).setCurrent(editor);
				}
			} else if (c == exitCommand) {
				destroyApp(false);
				notifyDestroyed();
			} else if (c == infoCommand) {
				// Info reports the character just after the caret.
				int position = editBox.getCaretPosition();
				// At the end of the text the last character acts as a marker. If the text ends in
				// three of it, the character after the first occurrence of that marker is
				// reported: "x#é###" reports é. Otherwise "At end of string" is shown, and empty
				// text uses a space marker that never matches.
				if (position == editBox.size()) {
					String text = editBox.getString();
					String marker = text.length() == 0 ? " " : text.substring(text.length() - 1);
					if (text.endsWith(marker + marker + marker))
						showCharInfo(text.charAt(text.indexOf(marker.charAt(0)) + 1));
					else
						showCharInfo(-1);
				} else {
					showCharInfo(editBox.getString().charAt(position));
				}
			} else if (c == charMapCommand) {
				if (editor == null)
					editor = new GlyphGridCanvas(this);
				Display.getDisplay(this).setCurrent(editor);
			} else if (c == charListCommand) {
				showCharList("U+", "xxx ->");
				Display.getDisplay(this).setCurrent(resultList);
			} else if (c == unicodeNamesCommand) {
				// Command labels cannot be changed, so the toggle replaces the command with one
				// carrying the new label.
				unicodeNames = !unicodeNames;
				editBox.removeCommand(unicodeNamesCommand);
				unicodeNamesCommand = new Command(unicodeNames ? "Disable Unicode Names" : "Enable Unicode Names", Command.SCREEN, 6);
				editBox.addCommand(unicodeNamesCommand);
			} else if (c == searchCommand) {
				inputForm.setTitle("Search unicode name");
				inputField.setLabel("Name");
				inputField.setString("");
				inputField.setMaxSize(255);
				Display.getDisplay(this).setCurrent(inputForm);
			}
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * Shows "c = U+XXXX" and, when names are on, the name from a lookup that opens and closes its
	 * own reader, leaving the cached list reader untouched. -1 stands for the end of the text.
	 */
	public final synchronized void showCharInfo(int codepoint) {
		String text;
		if (codepoint == -1) {
			text = "At end of string";
		} else {
			String hex = "0000" + Integer.toHexString(codepoint).toUpperCase();
			text = (char)codepoint + " = U+" + hex.substring(hex.length() - 4);
			if (unicodeNames)
				text += "\n" + lookupName(codepoint, false);
		}
		infoAlert.setString(text);
		Display.getDisplay(this).setCurrent(infoAlert);
	}

	protected void pauseApp() {
	}

	/**
	 * Stops any running search through its flag and closes the coverage store.
	 */
	protected synchronized void destroyApp(boolean unconditional) {
		searching = false;
		try {
			closeCoverageStore();
		} catch (RecordStoreException e) {
			showError(e);
		}
	}

	/**
	 * The value is cut to four characters to fit the field's limit; OK later hands the text to the
	 * canvas through setInput.
	 */
	public final void showCodepointInput(String value) {
		inputForm.setTitle("Edit codepoint");
		inputField.setLabel("Codepoint");
		if (value.length() > 4)
			value = value.substring(0, 4);
		inputField.setString(value);
		inputField.setMaxSize(4);
		Display.getDisplay(this).setCurrent(inputForm);
	}

	/**
	 * Reads entries of the block's file in order until it finds the codepoint or passes it, so
	 * entries are expected in ascending codepoint order. With cached true, one reader is reused
	 * across calls, so a rising run of codepoints in one block reads the file once; with cached
	 * false, a reader is opened and closed here. I/O errors drop the cached reader and return the
	 * exception text as the name.
	 */
	private String lookupName(int codepoint, boolean cached) {
		try {
			// Each file covers 2048 codepoints, so U+0800 to U+0FFF are looked up in /u1.txt.
			int block = codepoint / 2048;
			Reader reader;
			if (cached) {
				// Hit when the previous call stopped on this codepoint, either by finding it or by
				// passing it while looking for a smaller one.
				if (codepoint == lastCodepoint && cachedName != null)
					return cachedName;
				// The previous scan went from below lastQueried straight to lastCodepoint, so
				// nothing lies strictly between. With entries 0x40 and 0x45, a query for 0x41
				// stops at 0x45, and 0x42 to 0x44 are then answered here without reading.
				if (currentBlock == block && codepoint < lastCodepoint && codepoint > lastQueried)
					return "No Unicode name found.";
				// Reading continues from the current position only when the codepoint lies beyond
				// the last entry read in the same block. Going back, switching blocks or a reader
				// that hit its end reopens the file.
				if (currentBlock != block || lastCodepoint == -1 || codepoint <= lastCodepoint) {
					closeReader();
					currentReader = openBlock(block);
					currentBlock = block;
				}
				reader = currentReader;
				lastQueried = codepoint;
			} else {
				reader = openBlock(block);
			}
			try {
				String result = "No Unicode name found.";
				String name = null;
				int chr;
				while ((chr = reader.read()) != -1) {
					name = readLine(reader);
					if (chr == codepoint) {
						result = name;
						break;
					} else if (chr > codepoint) {
						break;
					}
				}
				// The reader now sits after entry chr, so that entry's name is kept for the next
				// call; at end of file chr is -1, which forces a reopen next time.
				if (cached) {
					cachedName = chr == -1 ? null : name;
					lastCodepoint = chr;
				}
				return result;
			} finally {
				if (!cached)
					reader.close();
			}
		} catch (IOException e) {
			try {
				closeReader();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
			return e.toString();
		}
	}

	/**
	 * Prints the trace and shows the exception text in the info alert.
	 */
	private void showError(Exception e) {
		e.printStackTrace();
		infoAlert.setString(e.toString());
		Display.getDisplay(this).setCurrent(infoAlert);
	}

	/**
	 * Bits count from the low bit of each byte: flag 10 is bit 2 of byte 1.
	 */
	private static boolean isBitSet(byte[] bits, int flag) {
		return (bits[flag / 8] & (1 << (flag % 8))) != 0;
	}

	/**
	 * Levels follow the list depth: 1 asks about 16 pages (4096 codepoints), 2 about one page of
	 * 256, 3 about a row of 16 and 4 about a single codepoint. Levels 1 and 2 read the page index;
	 * levels 3 and 4 first load the page bitmap into the one-page cache and then apply the same
	 * tests to it.
	 */
	private boolean hasCoverage(int codepoint, int level) throws RecordStoreException {
		if (ignoreCoverage)
			return true;
		byte[] bits = coverageIndex;
		int index = codepoint >> 8;
		if (level > 2) {
			if (index != currentPage) {
				if (isBitSet(coverageIndex, index)) {
					// Page bitmaps are stored in ascending page order from record 2, so the record
					// id is 2 plus the count of marked pages below this one.
					int recordId = 2;
					for (int i = 0; i < index; i++)
						if (isBitSet(coverageIndex, i))
							recordId++;
					pageBits = coverageStore.getRecord(recordId);
				} else {
					// A page absent from the index gets an all-zero bitmap, so every codepoint in
					// it reads as uncovered.
					pageBits = new byte[32];
				}
				currentPage = index;
			}
			bits = pageBits;
			index = codepoint & 0xFF;
			// Lowering the level by two reuses the page tests on the bitmap: level 3 becomes a row
			// test and level 4 a single bit.
			level -= 2;
		}
		if (level == 1) {
			// Tests the two bytes holding one group's 16 bits. For codepoint 0x1234 at level 1,
			// page 0x12 lies in group 1, bytes 2 and 3 of the index; at level 3, row 3 of the page
			// maps to bytes 6 and 7.
			return bits[(index >> 4) << 1] != 0 || bits[((index >> 4) << 1) + 1] != 0;
		} else {
			return isBitSet(bits, index);
		}
	}

	/**
	 * Returns null when the resource is missing.
	 */
	private Reader openBlock(int block) throws UnsupportedEncodingException {
		InputStream stream = getClass().getResourceAsStream("/u" + block + ".txt");
		if (stream == null)
			return null;
		else
			return new InputStreamReader(stream, "UTF8");
	}

	private static void appendRanges(final StringBuffer sb, Font font, int[] ranges) {
		sb.append("\n[").append("SMP".charAt(font.getFace() / 32))
			.append(font.isBold() ? "B" : "")
			.append(font.isItalic() ? "I" : "")
			.append(font.isUnderlined() ? "U" : "")
			.append("MSL".charAt(font.getSize() / 8)).append("]: ");
		for (int i = 0; i < ranges.length; i += 2) {
			if (i != 0)
				sb.append(", ");
			String hex = Integer.toHexString(ranges[i]).toUpperCase();
			sb.append("0000".substring(hex.length()) + hex);
			if (ranges[i] != ranges[i + 1]) {
				hex = Integer.toHexString(ranges[i + 1]).toUpperCase();
				sb.append("-").append("0000".substring(hex.length()) + hex);
			}
		}
	}

	/**
	 * Reads up to a newline or the end of input; the newline is consumed but not returned.
	 */
	private static String readLine(final Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int chr;
		while ((chr = reader.read()) != -1 && chr != '\n')
			sb.append((char)chr);
		return sb.toString();
	}

	/**
	 * Serves two callers: callSerially with nextScreen set, which only switches the screen and
	 * returns, and new threads for a search or a coverage analysis, chosen by the form title.
	 * Returning early skips the final clearing of the search flag.
	 */
	public void run() {
		try {
			if (nextScreen != null) {
				Display.getDisplay(this).setCurrent(nextScreen);
				nextScreen = null;
				return;
			}
			if (inputForm.getTitle().equals("Search unicode name")) {
				int foundCharacters = 0;
				final String searchTerm;
				final List rl;
				// The term and the target list are taken under the lock so that they belong to the
				// search that started this thread.
				synchronized(this) {
					searchTerm = inputField.getString().toUpperCase();
					rl = resultList;
				}
				int block;
				search:
				for (block = 0; block < 32; block++) {
					synchronized(this) {
						if (!searching)
							break search;
						// The progress line sits one past the separator after the results; 4 plus
						// 3 per block runs from 4% to 97% over the 32 blocks.
						rl.delete(foundCharacters + 1);
						rl.insert(foundCharacters + 1, "(Searching... " + (4 + block * 3) + "%)", null);
					}
					final Reader reader = openBlock(block);
					try {
						int chr;
						while ((chr = reader.read()) != -1) {
							String name = readLine(reader);
							// Matching ignores case by upper-casing both the name and the term.
							if (name.toUpperCase().indexOf(searchTerm) != -1) {
								synchronized(this) {
									if (!searching)
										break search;
									rl.insert(foundCharacters++, describeChar((char)chr), null);
									// Once the list grows past 100 entries, a notice is added and
									// the whole search ends.
									if (rl.size() > 100) {
										rl.insert(foundCharacters++, "---", null);
										rl.insert(foundCharacters++, "(More results found, use more specific search terms)", null);
										break search;
									}
								}
							}
						}
					} finally {
						reader.close();
						// The search used its own reader, and this also drops the cached lookup
						// reader and its state, under the lock that lookups hold.
						synchronized(this) {
							closeReader();
						}
					}
				}
				synchronized(this) {
					// Removes the progress line and selects the first entry.
					rl.delete(foundCharacters + 1);
					rl.setSelectedIndex(0, true);
					// A search started since has its own list and flag, which are left to it.
					if (rl != resultList)
						return;
				}
			} else if (inputForm.getTitle().equals("Coverage Analysis")) {
				// Modes follow the group: 0 nothing, 1 analyze the current font, 2 analyze and
				// save, 3 all fonts, 4 remove, 5 show saved results. Anything but exactly one
				// invalid character returns to the canvas.
				final int mode = analysisModeGroup.getSelectedIndex();
				if (inputField.size() != 1 || mode == 0) {
					Display.getDisplay(this).setCurrent(editor);
				} else {
					final char invalidChar = inputField.getString().charAt(0);
					final StringBuffer sb = new StringBuffer();
					// Saving replaces the old store, and removing only deletes it; closing first
					// also turns coverage off.
					if (coverageStore != null && (mode == 2 || mode == 4)) { // Save or delete
						closeCoverageStore();
						RecordStore.deleteRecordStore("Coverage");
					}
					if (mode == 1) { // Analyze current font
						final Font font = editor.getFont();
						final int[] ranges = editor.findGlyphRanges(analyzingAlert, font, invalidChar, 1, 1);
						appendRanges(sb, font, ranges);
					} else if (mode == 2) { // Save current font
						final int[] ranges = editor.findGlyphRanges(analyzingAlert, editor.getFont(), invalidChar, 1, 1);
						// The index is added first so that it takes record id 1 in the new store,
						// and each page bitmap is added as soon as it is complete; the index is
						// rewritten once all pages are known.
						coverageIndex = new byte[32];
						coverageStore = RecordStore.openRecordStore("Coverage", true);
						coverageStore.addRecord(coverageIndex, 0, 32);
						// currentPage serves as the write cursor, and since the last written page
						// stays in pageBits, the read cache is still valid afterwards. Pages are
						// added in ascending order, as hasCoverage's record counting needs, as
						// long as the ranges ascend.
						currentPage = -1;
						for (int i = 0; i < ranges.length; i += 2) {
							for (int cp = ranges[i]; cp <= ranges[i + 1]; cp++) {
								final int page;
								if ((page = cp >> 8) != currentPage) {
									if (currentPage != -1)
										coverageStore.addRecord(pageBits, 0, 32);
									currentPage = page;
									pageBits = new byte[32];
									setBit(coverageIndex, page);
								}
								setBit(pageBits, cp & 0xFF);
							}
						}
						if (currentPage != -1)
							coverageStore.addRecord(pageBits, 0, 32);
						coverageStore.setRecord(1, coverageIndex, 0, 32);
						ignoreCoverage = false;
					} else if (mode == 3) { // Analyze all fonts
						int font = 0;
						int[] prevRanges = null, ranges;
						// Covers 3 faces, 3 sizes and all 8 style combinations, 72 fonts, passing
						// the running number and the total of 72 to findGlyphRanges.
						for (int face = Font.FACE_SYSTEM; face <= Font.FACE_PROPORTIONAL; face += 32) {
							for (int size = Font.SIZE_MEDIUM; size <= Font.SIZE_LARGE; size += 8) {
								for (int style = 0; style < 8; style++) {
									Font theFont = Font.getFont(face, style, size);
									ranges = editor.findGlyphRanges(analyzingAlert, theFont, invalidChar, ++font, 72);
									// A font whose ranges equal the previous font's is printed as
									// "same".
									boolean same = prevRanges != null && prevRanges.length == ranges.length;
									for (int j = 0; same && j < ranges.length; j++)
										if (ranges[j] != prevRanges[j])
											same = false;
									prevRanges = ranges;
									if (same) {
										appendRanges(sb, theFont, new int[0]);
										sb.append("same");
									} else {
										appendRanges(sb, theFont, ranges);
									}
								}
							}
						}
					} else if (mode == 5 && !ignoreCoverage) { // Calculate ranges from the saved coverage.
						final Vector v = new Vector();
						int start, end = 0;
						// Each pass finds the next covered codepoint, then the first uncovered one
						// after it, so coverage of 0x20 to 0x7E yields the pair 0x20, 0x7E. The
						// loop ends when no covered codepoint remains.
						while (end < 65536 && (start = scanCoverage(end, 1, true)) < 65536) {
							end = scanCoverage(start, 1, false);
							v.addElement(new int[] { start, end - 1 });
						}
						final int[] ranges = new int[v.size() << 1];
						for (int i = 0; i < v.size(); i++) {
							final int[] range = (int[])v.elementAt(i);
							ranges[i << 1] = range[0];
							ranges[(i << 1) + 1] = range[1];
						}
						appendRanges(sb, editor.getFont(), ranges);
					}
					if (sb.length() > 0) {
						// The edit box grows to fit the report, with 1024 characters to spare.
						if (editBox.getMaxSize() < editBox.size() + sb.length())
							editBox.setMaxSize(editBox.size() + sb.length() + 1024);
						editBox.insert(sb.toString(), editBox.getCaretPosition());
						Display.getDisplay(this).setCurrent(editBox);
					} else {
						Display.getDisplay(this).setCurrent(editor);
					}
				}
			}
		} catch (Exception e) {
			showError(e);
		}
		// Reached after searches and analyses, except when a search finds that a newer one has
		// replaced its list.
		synchronized(this) {
			searching = false;
		}
	}

	/**
	 * Moves from start past the covered run it is in, then on to the next covered codepoint in
	 * that direction; with coverage ignored, start comes back unchanged. With 0x20-0x7E and 0xA0
	 * onward covered, nextBoundary(0x30, 1) gives 0xA0. The result is -1 or 65536 when no covered
	 * codepoint follows.
	 */
	public final int nextBoundary(int start, int direction) {
		if (!ignoreCoverage) {
			try {
				start = scanCoverage(start, direction, false);
				start = scanCoverage(start, direction, true);
			} catch (RecordStoreException e) {
				showError(e);
			}
		}
		return start;
	}

	/**
	 * Steps position by direction until its coverage equals has or it leaves 0 to 65535, returning
	 * -1 or 65536 in that case.
	 */
	private int scanCoverage(int position, int direction, boolean has) throws RecordStoreException {
		int lastBlock = -1;
		while (position >= 0 && position < 65536 && hasCoverage(position, 4) != has) {
			// block is the page being left; the page skip below tests it once per page, tracked by
			// lastBlock.
			int block = position >> 8;
			position += direction;
			// When looking for coverage, whole pages without coverage are skipped, up to either end
			// of the plane. Going backward lands on the last codepoint (0xFF) of the previous page.
			if (has && lastBlock != block) {
				while (block >= 0 && block < 256 && !hasCoverage(block << 8, 2))
					position = ((block += direction) << 8) + (direction == -1 ? 0xFF : 0);
				lastBlock = block;
			}
		}
		return position;
	}

	/**
	 * Replaces the text field at index 0 with the font groups, set from the canvas font. Without
	 * the specifier group its selection stays at None, so OK passes -1.
	 */
	public final void showFontSelector(boolean allowSpecifier) {
		inputForm.setTitle("Select font");
		inputForm.delete(0);
		specifierGroup.setSelectedIndex(0, true);
		if (allowSpecifier)
			inputForm.append(specifierGroup);
		Font font = editor.getFont();
		faceGroup.setSelectedIndex(font.getFace() / 32, true);
		inputForm.append(faceGroup);
		styleGroup.setSelectedFlags(new boolean[] { font.isBold(), font.isItalic(), font.isUnderlined() });
		inputForm.append(styleGroup);
		sizeGroup.setSelectedIndex(font.getSize() / 8, true);
		inputForm.append(sizeGroup);
		Display.getDisplay(this).setCurrent(inputForm);
	}

	private static void setBit(byte[] arr, int flag) {
		arr[flag / 8] |= 1 << (flag % 8);
	}

	/**
	 * Shows the invalid character in a one-character field with the note and the mode choice below
	 * it, and the mode starts at Do nothing.
	 */
	public final void showCoverageAnalysis(char invalidChar) {
		inputForm.setTitle("Coverage Analysis");
		inputField.setLabel("Invalid codepoint");
		inputField.setString("" + invalidChar);
		inputField.setMaxSize(1);
		inputForm.append(noteItem);
		inputForm.append(analysisModeGroup);
		analysisModeGroup.setSelectedIndex(0, true);
		Display.getDisplay(this).setCurrent(inputForm);
	}

	/**
	 * Shows the info alert instead of the edit box whenever its text is non-empty, such as after a
	 * constructor error.
	 */
	protected void startApp() {
		Display.getDisplay(this).setCurrent(infoAlert.getString().length() > 0 ? infoAlert : editBox);
	}

	/**
	 * Fills a new result list for one level of the drill-down, where the prefix is "U+" plus the
	 * hex digits chosen so far. A suffix starting with x lists the next digits that have coverage,
	 * so prefix "U+3" with "xx ->" lists "U+30xx ->" to "U+3Fxx ->". Otherwise the 16 characters
	 * of the row are listed with names. Goto and the coverage toggle appear only at the top level.
	 */
	private void showCharList(String prefix, String suffix) throws IOException, RecordStoreException {
		resultList = new List("CharList", List.IMPLICIT);
		resultList.addCommand(listExitCommand);
		resultList.setCommandListener(this);
		if (prefix.length() == 2) {
			resultList.append("Goto...", null);
			if (coverageStore != null)
				resultList.append(ignoreCoverage ? "Use coverage" : "Ignore coverage", null);
			resultList.append("---", null);
		}
		if (suffix.startsWith("x")) {
			int start = Integer.parseInt(prefix.substring(2) + "0", 16);
			// The level is the digit count plus one: "U+3" is level 2, and (0x30 + i) << 8 is the
			// first codepoint of page 0x3i, since the addition binds before the shift.
			int level = prefix.length() - 1;
			for (int i = 0; i < 16; i++)
				if (hasCoverage(start + i << ((4 - level) << 2), level))
					resultList.append(prefix + Integer.toHexString(i).toUpperCase() + suffix, null);
		} else {
			int start = Integer.parseInt(prefix.substring(2), 16);
			start <<= 4;
			for (int i = 0; i < 16; i++)
				if (hasCoverage(start + i, 4))
					resultList.append(describeChar((char)(start + i)), null);
			// The cached lookups for this ascending row are done, so their reader is released.
			closeReader();
		}
		resultList.append("---", null);
		resultList.append("Exit", null);
		// Below the top level a parent entry is added, whose text, split at the first x, names the
		// level above. Prefix "U+3" gives "U+xxxx ->", which leads back to the top list.
		if (prefix.length() > 2) {
			resultList.append("---", null);
			resultList.append(prefix.substring(0, prefix.length() - 1) + "xx" + suffix, null);
		}
	}
}
