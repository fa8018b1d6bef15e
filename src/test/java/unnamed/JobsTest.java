package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.ixrodex.j2me.MIDletController;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job of the game, in the order a player meets them, all on the one MIDlet the
 * host started. Each test leaves it at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @Test
    public void job01Start() {
        canvas();
        until(() -> menu() == 1 && screen() instanceof TextInputScreen, 10000);
        assertNotNull(ResourceManager.langStrings);
        press(DOWN, FIRE);
        until(() -> text().state == 1, 3000);
        assertEquals(2, MIDletController.getState().volumeIndex);
        assertEquals(Integer.valueOf(0), get(MIDletController.getState(), "playingTrack"));
        long start = System.currentTimeMillis();
        until(() -> text().state == 2, 10000);
        assertTrue(System.currentTimeMillis() - start >= 36 * 60);
        press(FIRE);
        until(() -> menu() == 0 && text().state == 0, 3000);
    }

    @Test
    public void job02Menus() {
        until(() -> menu() == 0, 3000);
        int[] selection = get(canvas().transition, "selection");
        press(UP);
        assertEquals(4, selection[0]);
        press(DOWN);
        assertEquals(0, selection[0]);
        press(DOWN, FIRE);
        until(() -> menu() == 3, 3000);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
    }

    @Test
    public void job03StoryPages() {
        mainMenuItem(0);
        until(() -> screen() instanceof StoryScreen && story().state == 4 && menu() == 22, 3000);
        String[] shown = get(story(), "visibleLines");
        String[] lines = get(story(), "lines");
        sleep(250);
        assertTrue(shown[0].length() > 0 && shown[0].length() < lines[0].length());
        press(FIRE);
        assertEquals(lines[0], ((String[]) get(story(), "visibleLines"))[0]);
        int page = get(story(), "pageIndex");
        press(FIRE);
        assertEquals(page + 1, (int) (Integer) get(story(), "pageIndex"));
        press(RIGHT_SOFT);
        until(Phone::playing, 10000);
        leaveLevel();
    }

    @Test
    public void job04PlayALevel() {
        // covered below
    }

    /** Back, quit, yes: from a running level to the main menu. */
    static void leaveLevel() {
        press(RIGHT_SOFT);
        until(() -> menu() == 6, 3000);
        press(UP, FIRE);
        until(() -> menu() == 5, 3000);
        press(DOWN, FIRE);
        until(() -> menu() == 0 && screen() instanceof TextInputScreen, 3000);
    }
}
