/*
 * Keeps the shared MIDlet, its edit area and an off-screen image in static fields, so start must
 * run before any other method. Every action ends in flush, which waits for the host's event queue
 * to drain. Lookups such as waitFor and current therefore see the settled result of the previous
 * action, and the tests need no fixed sleeps.
 */
package charmap;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Test harness: starts Charmap once in MicroEmulator's headless host and drives it as a user does,
 * through the commands of the screen shown, keys and pointer taps.
 */
final class Phone {
    /**
     * Null until the first start. Later calls to start return early, so all test classes in one
     * JVM drive the same MIDlet instance.
     */
    static Charmap midlet;
    static TextBox editArea;
    static Image screen;

    static synchronized void start() throws Exception {
        if (midlet != null)
            return;
        // Polls every 50 ms, at most 100 times, for the launched MIDlet to register.
        Headless.main(new String[] { "--usesystemclassloader", "charmap.Charmap" });
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
            Thread.sleep(50);
        midlet = (Charmap) MIDletBridge.getCurrentMIDlet();
        // Image of 176 by 220 pixels that flush paints any shown canvas into. GridTest reads
        // overlay pixels from it.
        screen = Image.createImage(176, 220);
        // Captured once. edit later shows this same TextBox again.
        editArea = (TextBox) waitFor("Edit area");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        // Flushing first makes the returned screen reflect every event queued before.
        flush();
        return display().getCurrent();
    }

    /** Waits until the host has handled every event queued so far, and paints a canvas shown. */
    static void flush() {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the Runnable on the display's event thread after earlier queued
        // events. Painting there avoids racing the MIDlet's own painting.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                if (display().getCurrent() instanceof Canvas)
                    display().paint(screen.getGraphics());
                done.countDown();
            }
        });
        try {
            // A queue that stays blocked for 10 seconds fails the test instead of hanging it.
            assertTrue("event queue stalled", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Wrapped so that flush, and with it key and tap, declare no checked exception.
            throw new AssertionError(e);
        }
    }

    /** Waits for a screen with the given title, or for an alert, canvas or list of that class name. */
    static Displayable waitFor(String title) throws InterruptedException {
        return waitFor(title, 30000);
    }

    static Displayable waitFor(String title, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Displayable d;
        do {
            d = current();
            // Matches the title, or the simple class name for untitled screens, e.g.
            // "GlyphGridCanvas". It polls every 20 ms until the deadline.
            if (d != null && (title.equals(d.getTitle()) || title.equals(d.getClass().getSimpleName())))
                return d;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        fail("expected screen " + title + ", shown: " + (d == null ? null : d.getTitle()) + " " + text(d));
        // fail throws, so this return is never reached.
        return null;
    }

    static String text(Displayable d) {
        if (d instanceof Alert)
            return ((Alert) d).getString();
        if (d instanceof TextBox)
            return ((TextBox) d).getString();
        // Screens other than alerts and text boxes, and null, give an empty string.
        return "";
    }

    static Vector labels() {
        Vector labels = new Vector();
        // Reads the current UI without flushing, so it reflects the state as of the last flush.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
            labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
        return labels;
    }

    /** Picks the command with that label on the screen shown. */
    static void command(String label) {
        Displayable d = current();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Exact label match. Only the first matching command is dispatched, with the screen
            // read by current.
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle() + ": " + labels());
    }

    /** Selects the list entry with that text and picks it. */
    static void pick(String entry) {
        // Fails with a ClassCastException if the shown screen is not a List.
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // Selecting the entry and then sending SELECT_COMMAND dispatches the list's select
                // command with that entry selected.
                display().commandAction(List.SELECT_COMMAND, list);
                flush();
                return;
            }
        }
        fail("no entry " + entry + " in " + list.getTitle());
    }

    /** Shows the edit area with the given text, the caret at its end. */
    static void edit(String text) throws InterruptedException {
        display().setCurrent(editArea);
        // The screen is switched before the text is set. waitFor then confirms the edit area is
        // shown.
        editArea.setString(text);
        waitFor("Edit area");
    }

    static void key(int code) {
        // Chars passed as codes, such as '9' or '#', equal the Canvas KEY_NUM and KEY_POUND
        // values.
        display().keyPressed(code);
        display().keyReleased(code);
        flush();
    }

    static void longKey(int code) {
        display().keyPressed(code);
        // The repeat between press and release is what makes this a long press, as opposed to key.
        display().keyRepeated(code);
        display().keyReleased(code);
        flush();
    }

    /** Moves the edit area's caret one place left, through the device's LEFT button. */
    static void caretLeft() {
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            // Every button whose function is LEFT gets pressed. If there is none, only the flush
            // happens.
            if (button.getFunctionalName() == ButtonName.LEFT) {
                keypad.buttonPressed(button, '\0');
                keypad.buttonReleased(button, '\0');
            }
        }
        flush();
    }

    static void keys(String dialKeys) {
        for (int i = 0; i < dialKeys.length(); i++)
            key(dialKeys.charAt(i));
    }

    static void tap(int x, int y) {
        // Press and release at the same point, with no drag in between.
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        flush();
    }
}
