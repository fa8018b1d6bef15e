/*
 * Checks key handling with the frame loop stopped: quiet() ends the MIDlet's loop, so each test
 * sets the pressed and held bits with keys() and calls readKeys or update itself. It covers how
 * key codes map to bits in MainCanvas, how MenuScreen moves its highlight and asks the canvas for
 * a screen switch through its pending fields, and how TextInputScreen builds multi-tap text,
 * checks a send and limits page turns.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The rules of the phone's keys: their translation, the menus and the text screens. */
public class RulesInputTest {
    private MainCanvas canvas;

    @Before
    public void stopLoop() {
        canvas = quiet();
        keys(0, 0);
        set(canvas, "releasedKeys", 0);
        set(canvas, "switchPending", false);
    }

    @Test
    public void keysTranslateToBits() throws Exception {
        // Each game key sets two bits, for example FIRE 1 << 8 and 1 << 30; digits set one bit of
        // their own ('7' gives 1 << 22), and '5' also sets the bit of its game action.
        int[][] expected = {
            {FIRE, 1 << 8 | 1 << 30}, {UP, 1 << 1 | 1 << 26}, {LEFT, 1 << 2 | 1 << 27},
            {RIGHT, 1 << 5 | 1 << 28}, {DOWN, 1 << 6 | 1 << 29}, {'7', 1 << 22},
            {'5', 1 << 20 | 1 << canvas.getGameAction('5')}, {'*', 1 << 10}, {'#', 1 << 3},
            {LEFT_SOFT, 0x4000}, {RIGHT_SOFT, 0x1000},
        };
        // all collects every code's bits and is fed back as the held keys, so the final read
        // covers all keys at once.
        int all = 0;
        for (int[] key : expected) {
            keys(0, 0);
            canvas.keyPressed(key[0]);
            assertEquals("key " + key[0], key[1], MainCanvas.readKeys(false));
            all |= key[1];
            keys(0, all);
        }
        // After FIRE and '7' are released, clearReleased drops their bits and leaves every other
        // held key.
        canvas.keyReleased(FIRE);
        canvas.keyReleased('7');
        Method clearReleased = MainCanvas.class.getDeclaredMethod("clearReleased");
        clearReleased.setAccessible(true);
        clearReleased.invoke(canvas);
        assertEquals(all & ~(1 << 8 | 1 << 30 | 1 << 22), MainCanvas.readKeys(true));
        // A key pressed while a frame is ticking is kept for the next one.
        keys(0, 0);
        set(canvas, "updating", true);
        // A press while updating is true goes to queuedKeys instead of the current read.
        canvas.keyPressed(FIRE);
        set(canvas, "updating", false);
        assertEquals(0, MainCanvas.readKeys(false));
        assertEquals(1 << 8 | 1 << 30, (int) (Integer) get(canvas, "queuedKeys"));
        set(canvas, "queuedKeys", 0);
    }

    @Test
    public void menusWrapAndRunTheirActions() {
        MenuScreen menu = canvas.menu;
        menu.setScreen(0);
        int[] selection = get(menu, "selection");
        selection[0] = 4;
        // 64 is DOWN's bit and 2 is UP's, so the highlight wraps between rows 4 and 0.
        keys(64, 0);
        menu.update();
        assertEquals(0, selection[0]);
        keys(2, 0);
        menu.update();
        assertEquals(4, selection[0]);
        selection[0] = 0;
        // 0x1000 is the right soft key's bit; on row 0 of menu 0 it asks for screen 1, state 4,
        // argument 0.
        keys(0x1000, 0);
        menu.update();
        assertSwitch(1, 4, 0);
        // Screens without items ignore select; their soft keys still act.
        menu.setScreen(12);
        keys(256 | 0x1000, 0);
        menu.update();
        assertFalse((Boolean) get(canvas, "switchPending"));
        // 0x4000, the left soft key, on menu 12 asks for screen 0, state 0.
        keys(0x4000, 0);
        menu.update();
        assertSwitch(0, 0, 0);
        // On menu 10 the right soft key asks for screen 0, state 7, argument -1.
        menu.setScreen(10);
        keys(0x1000, 0);
        menu.update();
        assertSwitch(0, 7, -1);
        // The time-out and failure menus open on their first row, wherever they were last left.
        for (int screen : new int[]{19, 21}) {
            selection[screen] = 1;
            menu.setScreen(screen);
            assertEquals("menu " + screen, 0, selection[screen]);
        }
    }

    private void assertSwitch(int screen, int state, int argument) {
        // Checks the switch the canvas holds, then clears it so the next action is checked on its
        // own.
        assertTrue((Boolean) get(canvas, "switchPending"));
        assertEquals(screen, (int) (Integer) get(canvas, "nextIndex"));
        assertEquals(state, (int) (Integer) get(canvas, "nextState"));
        assertEquals(argument, (int) (Integer) get(canvas, "nextArg"));
        set(canvas, "switchPending", false);
    }

    /**
     * TWO and THREE are the bits of the '2' and '3' keys; the other three are the second bits of
     * DOWN, LEFT and RIGHT.
     */
    private static final int TWO = 1 << 17, THREE = 1 << 18, NEXT_FIELD = 1 << 29, DELETE = 1 << 27, END_CYCLE = 1 << 28;

    private static String type(TextInputScreen form, int... presses) {
        // Feeds each value as one tick's pressed bits, then returns the active field's text.
        for (int keys : presses) {
            keys(keys, 0);
            form.update();
        }
        int field = get(form, "activeField");
        return ((StringBuffer[]) get(form, "fieldBuffers"))[field].toString();
    }

    @Test
    public void formTakesMultiTapLettersAndDigits() {
        ResourceManager.savedName = "";
        ResourceManager.savedCode = "";
        TextInputScreen form = new TextInputScreen();
        form.init(6, -1);
        // Taps on one key cycle A, B, C, 2 and wrap back to A, all in one character.
        assertEquals("A", type(form, TWO));
        assertEquals("B", type(form, TWO));
        assertEquals("2", type(form, TWO, TWO));
        assertEquals("A", type(form, TWO));
        // END_CYCLE fixes the letter so the next TWO appends; seven empty ticks do the same.
        assertEquals("AA", type(form, END_CYCLE, TWO));
        assertEquals("AAA", type(form, 0, 0, 0, 0, 0, 0, 0, TWO));
        assertEquals("AAAD", type(form, THREE));
        assertEquals("AAA", type(form, DELETE));
        // The name stops at 12 characters, and further letters are ignored.
        assertEquals("AAAAAAAAAAAA", type(form, END_CYCLE, TWO, END_CYCLE, TWO, END_CYCLE, TWO, END_CYCLE, TWO,
                END_CYCLE, TWO, END_CYCLE, TWO, END_CYCLE, TWO, END_CYCLE, TWO, END_CYCLE, TWO, END_CYCLE, TWO));
        assertEquals("AAAAAAAAAAAA", type(form, THREE));
        // NEXT_FIELD moves to the empty code field, which takes one digit per tap up to 10: 22
        // plus eight threes.
        assertEquals("", type(form, NEXT_FIELD));
        assertEquals("", type(form, DELETE));
        assertEquals("22", type(form, TWO, TWO));
        assertEquals("2233333333", type(form, THREE, THREE, THREE, THREE, THREE, THREE, THREE, THREE, THREE));
        // 1 << 26, UP's second bit, goes back to the name field unchanged.
        assertEquals("AAAAAAAAAAAA", type(form, 1 << 26));
        // The same key right after a field switch starts a new letter, also in an empty name.
        form = new TextInputScreen();
        form.init(6, -1);
        assertEquals("A", type(form, NEXT_FIELD, TWO, NEXT_FIELD, TWO));
    }

    @Test
    public void sendChecksTheEntryInOrder() {
        // Each entry breaks one rule: no best time (-1), a two-letter name, a nine-digit code.
        // State 7 after state 6 must stop at state 5 with the matching message, string 52, 53 or
        // 54.
        String[][] entries = {{"-1", "BOB", "0123456789", "52"}, {"600", "BO", "0123456789", "53"},
            {"600", "BOB", "012345678", "54"}};
        for (String[] entry : entries) {
            ResourceManager.bestTime = Integer.parseInt(entry[0]);
            ResourceManager.savedName = entry[1];
            ResourceManager.savedCode = entry[2];
            TextInputScreen form = new TextInputScreen();
            form.init(6, -1);
            form.release(7);
            form.init(7, -1);
            assertEquals(5, form.state);
            String message = ResourceManager.langStrings[Integer.parseInt(entry[3])];
            assertEquals(message, String.join(" ", (String[]) get(form, "detailLines")));
        }
    }

    @Test
    public void pagedListsStopAtTheirEnds() {
        // UP on page 0 stays at 0, and pages + 1 DOWN presses stop at the last page; the thumb
        // then sits pageStep below pageStartY for each page turned.
        TextInputScreen list = new TextInputScreen();
        list.init(3, -1);
        int pages = get(list, "pageCount");
        assertTrue(pages > 1);
        keys(2, 0);
        list.update();
        assertEquals(0, (int) (Integer) get(list, "currentPage"));
        for (int i = 0; i < pages + 1; i++) {
            keys(64, 0);
            list.update();
        }
        assertEquals(pages - 1, (int) (Integer) get(list, "currentPage"));
        int thumb = list.layers[1].getProperty(27, 2);
        assertEquals((Integer) get(list, "pageStartY") + (pages - 1) * (Integer) get(list, "pageStep"), thumb);
    }
}
