package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * The MIDlet as MicroEmulator's headless host starts it (the JAD's properties, RMS in memory),
 * started once for the whole test run, and the phone's keys sent to its canvas.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int PORT = 8765;

    static synchronized MainCanvas canvas() {
        if (MIDletController.getInstance() == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--propertiesjad", "runner.jad", "--appclassloader", "system",
                    "com.ixrodex.j2me.MIDletController"});
            until(() -> MIDletController.getInstance() != null && MIDletController.getInstance().canvas != null, 10000);
        }
        return MIDletController.getInstance().canvas;
    }

    /**
     * The started MIDlet with its frame loop stopped, for tests that drive the parts themselves;
     * keys then stay as set with keys().
     */
    static MainCanvas quiet() {
        MainCanvas canvas = canvas();
        MIDletController midlet = MIDletController.getInstance();
        if ((Boolean) get(midlet, "running")) {
            midlet.destroyApp(false);
            sleep(300);
        }
        return canvas;
    }

    /** What MainCanvas.readKeys gives next: keys pressed since the last tick, and keys held. */
    static void keys(int pressed, int held) {
        set(canvas(), "pressedKeys", pressed);
        set(canvas(), "keyState", held);
    }

    /** A key held for two frames, as the phone sends it. */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        sleep(200);
        canvas().keyReleased(keyCode);
        sleep(120);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** The menu shown over the screen, or -1. */
    static int menu() {
        return (Boolean) get(canvas(), "menuShown") ? canvas().menu.screenId : -1;
    }

    static BaseScreen screen() {
        return canvas().screen;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Waits until the condition holds and the screen's init has ended (it sets the state before it
     * builds the layers), or fails after the given milliseconds.
     */
    static void until(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() || screen() != null && screen().busy) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out at menu " + menu() + ", " + screen().getClass().getSimpleName() + " state " + screen().state);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour of one pixel of an image. */
    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static TextInputScreen text() {
        return (TextInputScreen) screen();
    }

    static StoryScreen story() {
        return (StoryScreen) screen();
    }

    static GameScreen level() {
        return get(story(), "level");
    }

    /** A level is running once its loading has ended. */
    static boolean playing() {
        return screen() instanceof StoryScreen && story().state == 0 && level() != null && level().state == 0
                && !(Boolean) get(canvas(), "threaded");
    }

    /** Runs the main menu's item at index, moving the highlight there. */
    static void mainMenuItem(int index) {
        until(() -> menu() == 0, 5000);
        int[] selection = get(canvas().menu, "selection");
        while (selection[0] != index) {
            press(DOWN);
        }
        press(FIRE);
    }
}
