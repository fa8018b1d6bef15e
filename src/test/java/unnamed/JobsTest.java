/*
 * Drives the running MIDlet end to end through Phone's helpers. Each test sends key presses to the
 * canvas, then polls with until for the menu id, screen class and state it expects, and reads
 * private fields by reflection. All tests share one MIDlet and run in name order, so each starts
 * from the main menu the one before returned to. job01Start must run first because its canvas()
 * call starts the host, and lastJob12Exit sorts last because it ends the MIDlet. ResourceManager's
 * saved name and code written by job09SubmitAScore are read back by job14SavedData.
 */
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
        // The first call starts MicroEmulator's headless host and blocks until the canvas exists;
        // later calls only return it.
        canvas();
        until(() -> menu() == 1 && screen() instanceof TextInputScreen, 10000);
        assertNotNull(ResourceManager.langStrings);
        press(DOWN, FIRE);
        until(() -> text().state == 1, 3000);
        // Right after that choice the music player is at volume index 2 with track 0 playing.
        assertEquals(2, MIDletController.getMusicPlayer().volumeIndex);
        assertEquals(Integer.valueOf(0), get(MIDletController.getMusicPlayer(), "playingTrack"));
        long start = System.currentTimeMillis();
        until(() -> text().state == 2, 10000);
        // State 2 must not arrive sooner than 36 * 60 milliseconds after state 1 was seen.
        assertTrue(System.currentTimeMillis() - start >= 36 * 60);
        press(FIRE);
        until(() -> menu() == 0 && text().state == 0, 3000);
    }

    @Test
    public void job02Menus() {
        until(() -> menu() == 0, 3000);
        // The array is the menu's own and is indexed by menu id, so reading slot 0 after each
        // press sees the main menu's live highlight.
        int[] selection = get(canvas().menu, "selection");
        // UP from row 0 wraps to the last row, 4; DOWN then wraps back to 0.
        press(UP);
        assertEquals(4, selection[0]);
        press(DOWN);
        assertEquals(0, selection[0]);
        // The highlight on row 0, the cursor right of it, and the next row's label.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 220);
        canvas().menu.paint(image.getGraphics());
        KeyframeAnimation sheet = get(canvas().menu, "textSheet");
        // Entry 19 of the menu's text sheet gives the x, y and width (properties 1 to 3) and
        // colour (property 5) the paint must have used; the alpha byte is masked because pixel()
        // returns only RGB.
        int x = sheet.getProperty(19, 1), y = sheet.getProperty(19, 2), width = sheet.getProperty(19, 3);
        int colour = sheet.getProperty(19, 5) & 0xFFFFFF;
        assertEquals(colour, pixel(image, x + 1, y + 1));
        assertEquals(0xFFFFFF, pixel(image, x + width + 1, y + 1));
        // Counts white pixels across the highlight's width within entry 20's band, which starts at
        // its property 2 and is property 4 tall; any white pixel there shows the next label was
        // drawn.
        int inked = 0;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < sheet.getProperty(20, 4); j++) {
                inked += pixel(image, x + i, sheet.getProperty(20, 2) + j) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(inked > 0);
        assertEquals(ResourceManager.langStrings[1], ((String[]) get(MenuScreen.class, "labels"))[5]);
        // DOWN, FIRE runs row 1, which opens menu 3; the left soft key returns from it to menu 0.
        press(DOWN, FIRE);
        until(() -> menu() == 3, 3000);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
    }

    @Test
    public void job03StoryPages() {
        mainMenuItem(0);
        // Menu 22 over story state 4 is the story's first page, as startLevel also expects.
        until(() -> screen() instanceof StoryScreen && story().state == 4 && menu() == 22, 3000);
        String[] shown = get(story(), "visibleLines");
        String[] lines = get(story(), "lines");
        // After 250 ms the first line is only partly revealed: not empty, but shorter than its
        // full text.
        sleep(250);
        assertTrue(shown[0].length() > 0 && shown[0].length() < lines[0].length());
        // The first FIRE completes the reveal instead of turning the page; only the second FIRE
        // moves pageIndex on by one.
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
        mainMenuItem(0);
        // start is the time of the press that asks for the level, and loading must take at least
        // 5000 ms from then.
        long start = startLevel();
        assertTrue(System.currentTimeMillis() - start >= 5000);
        GameScreen level = level();
        // distance grows while the level runs with no key pressed.
        int from = get(level, "distance");
        sleep(300);
        assertTrue((Integer) get(level, "distance") > from);
        Hero runner = get(level, "runner");
        // keyPressed and keyReleased are called directly so the key stays held until the state is
        // seen: UP gives state 2 or 3, DOWN 5 or 6, and release brings back 0.
        canvas().keyPressed(UP);
        until(() -> runner.state == 2 || runner.state == 3, 1000);
        canvas().keyReleased(UP);
        until(() -> runner.state == 0, 2000);
        canvas().keyPressed(DOWN);
        until(() -> runner.state == 5 || runner.state == 6, 1000);
        canvas().keyReleased(DOWN);
        until(() -> runner.state == 0, 2000);
        press(FIRE);
        until(() -> runner.state >= 8 && runner.state <= 10, 1000);
        // Samples the level every 20 ms until its state leaves 0, collecting whether the ball
        // sprite was ever visible, each obstacle kind seen and each lastPenalty value.
        boolean ball = false;
        java.util.Set<Integer> kinds = new java.util.HashSet<>();
        java.util.Set<Integer> events = new java.util.HashSet<>();
        while (level.state == 0) {
            AnimatedSprite sprite = get(level, "ball");
            ball |= sprite.visible;
            for (Obstacle o : (Obstacle[]) get(level, "obstacles")) {
                kinds.add(o.kind);
            }
            events.add((Integer) get(level, "lastPenalty"));
            sleep(20);
        }
        assertTrue(ball);
        assertTrue(kinds.contains(63) && kinds.contains(65));
        assertTrue(events.contains(84) && (events.contains(60) || events.contains(120)));
        // The shown time text must be formatTime of the final tick count.
        assertEquals(ResourceManager.formatTime(level.elapsedTicks), get(level, "timeText"));
        // After the level ends, story state 2 with menu 16 shows language string 33 as its first
        // line; two right soft presses then skip into the next level, whose index is 1.
        until(() -> story().state == 2 && menu() == 16, 10000);
        assertEquals(ResourceManager.langStrings[33], ((String[]) get(story(), "lines"))[0]);
        press(RIGHT_SOFT);
        until(() -> story().state == 4, 3000);
        press(RIGHT_SOFT);
        until(Phone::playing, 10000);
        assertEquals(1, (int) (Integer) get(level(), "level"));
        leaveLevel();
    }

    @Test
    public void job05TimeOut() {
        mainMenuItem(0);
        startLevel();
        // Adding 3600 ticks makes the level time out: menu 19 appears over story state 1.
        level().elapsedTicks += 3600;
        until(() -> menu() == 19 && story().state == 1, 3000);
        // FIRE on the first row runs the level again, still level 0; the second time out takes row
        // 1 instead, which returns to the main menu.
        press(FIRE);
        until(Phone::playing, 10000);
        assertEquals(0, (int) (Integer) get(level(), "level"));
        level().elapsedTicks += 3600;
        until(() -> menu() == 19, 3000);
        press(DOWN, FIRE);
        until(() -> menu() == 0 && screen() instanceof TextInputScreen, 3000);
    }

    @Test
    public void job06FinishTheGame() {
        // A best time of -1 means none is stored, so this run's time must be kept as a new record.
        ResourceManager.bestTime = -1;
        mainMenuItem(0);
        startLevel();
        // Each of the three levels must end on its own within 60 s with no input; the story after
        // each is skipped with two right soft presses, and only the first two lead into another
        // level.
        for (int stage = 0; stage < 3; stage++) {
            until(() -> screen() instanceof StoryScreen && story().state == 2 && menu() == 16, 60000);
            press(RIGHT_SOFT);
            until(() -> story().state == 4, 3000);
            press(RIGHT_SOFT);
            if (stage < 2) {
                until(Phone::playing, 10000);
            }
        }
        // State 5 with menu 14 follows the last level.
        until(() -> story().state == 5 && menu() == 14, 3000);
        GameScreen level = level();
        assertTrue(level.newRecord);
        assertEquals(level.elapsedTicks, ResourceManager.bestTime);
        String[] lines = get(story(), "lines");
        assertEquals(ResourceManager.langStrings[42] + " - " + ResourceManager.formatTime(level.elapsedTicks), lines[0]);
        assertEquals(ResourceManager.langStrings[45], lines[1]);
        // Clearing bestTime and reloading checks that the record was also written to the saved
        // data.
        ResourceManager.bestTime = -1;
        ResourceManager.loadSavedData();
        assertEquals(level.elapsedTicks, ResourceManager.bestTime);
        press(DOWN, FIRE);
        until(() -> menu() == 0 && screen() instanceof TextInputScreen, 3000);
    }

    @Test
    public void job07PauseInALevel() {
        mainMenuItem(0);
        startLevel();
        // The right soft key pauses: menu 6 with the level in state 1; FIRE on the first row
        // resumes.
        press(RIGHT_SOFT);
        until(() -> menu() == 6 && level().state == 1, 3000);
        press(FIRE);
        until(Phone::playing, 3000);
        press(RIGHT_SOFT);
        until(() -> menu() == 6, 3000);
        // Row 1 of the pause menu steps the volume index by one, wrapping after 3.
        int volume = MIDletController.getMusicPlayer().volumeIndex;
        press(DOWN, FIRE);
        until(() -> MIDletController.getMusicPlayer().volumeIndex == (volume + 1) % 4, 3000);
        sleep(1200);
        // Row 2 opens text state 8 under menu 11, and the left soft key comes back to the pause
        // menu.
        press(DOWN, FIRE);
        until(() -> screen() instanceof TextInputScreen && text().state == 8 && menu() == 11, 3000);
        press(LEFT_SOFT);
        until(() -> screen() instanceof StoryScreen && menu() == 6, 3000);
        // Row 3 opens menu 5; FIRE on its first row returns to menu 6 with the level still paused,
        // which leaveLevel accepts.
        press(DOWN, DOWN, DOWN, FIRE);
        until(() -> menu() == 5, 3000);
        press(FIRE);
        until(() -> menu() == 6, 3000);
        assertEquals(1, level().state);
        leaveLevel();
    }

    @Test
    public void job08Options() {
        mainMenuItem(1);
        until(() -> menu() == 3, 3000);
        MusicPlayer music = MIDletController.getMusicPlayer();
        for (int step = 0; step < 2; step++) {
            // nextVolumeIndex is read before the press so the wait can check the exact value FIRE
            // sets; the label and track follow it, with volume 0 giving no track (-1) and any
            // other volume track 1.
            int next = music.nextVolumeIndex();
            press(FIRE);
            until(() -> music.volumeIndex == next, 3000);
            String[] labels = get(MenuScreen.class, "labels");
            assertEquals(ResourceManager.langStrings[6] + ": " + ResourceManager.langStrings[7 + next], labels[4]);
            assertEquals(Integer.valueOf(next == 0 ? -1 : 1), get(music, "playingTrack"));
            sleep(1200);
        }
        // Row 1 opens the paged text state 3 under menu 4, whose scroll thumb is panel entry 27.
        press(DOWN, FIRE);
        until(() -> text().state == 3 && menu() == 4, 3000);
        turnPages(27);
        press(LEFT_SOFT);
        until(() -> menu() == 3, 3000);
        // Row 2 opens text state 4, whose page lines must contain ": 1.0.0".
        press(DOWN, FIRE);
        until(() -> text().state == 4 && menu() == 4, 3000);
        String[] lines = get(text(), "pageLines");
        assertTrue(java.util.Arrays.asList(lines).toString().contains(": 1.0.0"));
        press(LEFT_SOFT);
        until(() -> menu() == 3, 3000);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
    }

    /** A paged list: DOWN turns to the next page and moves the thumb, UP turns back. */
    static void turnPages(int thumb) {
        // Property 2 of the thumb entry in layer 1 is its y.
        KeyframeAnimation panel = text().layers[1];
        assertTrue((Integer) get(text(), "pageCount") > 1);
        // One DOWN turns to page 1 and moves the thumb down by pageStep; UP puts both back, so the
        // list needs at least two pages.
        int top = panel.getProperty(thumb, 2);
        press(DOWN);
        assertEquals(1, (int) (Integer) get(text(), "currentPage"));
        assertEquals(top + (Integer) get(text(), "pageStep"), panel.getProperty(thumb, 2));
        press(UP);
        assertEquals(0, (int) (Integer) get(text(), "currentPage"));
        assertEquals(top, panel.getProperty(thumb, 2));
    }

    @Test
    public void job09SubmitAScore() throws Exception {
        // Runs the stub score server from its source file with this test's own Java runtime,
        // logging to target; listening is polled for up to 20 s until its port accepts
        // connections.
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new java.io.File("target/score-server.log")).start();
        try {
            until(JobsTest::listening, 20000);
            // The test expects rank 1 for a time of 700, then rank 2 for a time twice as long.
            int first = 700;
            ResourceManager.bestTime = first;
            openForm();
            StringBuffer[] fields = get(text(), "fieldBuffers");
            // LEFT carries the form's delete bit, so pressing it until the buffer is empty clears
            // any name left by an earlier run.
            while (fields[0].length() > 0) {
                press(LEFT);
            }
            // Multi-tap: 2,2 gives B, 6,6,6 gives O, 2,2 gives B; RIGHT ends the cycle, so the
            // last 2 starts a new A.
            press('2', '2', '6', '6', '6', '2', '2', RIGHT, '2');
            assertEquals("BOBA", fields[0].toString());
            // LEFT drops that A, leaving BOB; DOWN moves to the second field.
            press(LEFT);
            press(DOWN);
            while (fields[1].length() > 0) {
                press(LEFT);
            }
            // In the second field each key gives its digit on the first tap.
            press('0', '1', '2', '3', '4', '5', '6', '7', '8', '9');
            assertEquals("0123456789", fields[1].toString());
            assertEquals("BOB", fields[0].toString());
            assertEquals(1, send());
            // A successful send resets the stored best time to -1.
            assertEquals(-1, ResourceManager.bestTime);
            ResourceManager.bestTime = first * 2;
            openForm();
            assertEquals(2, send());
        } finally {
            // Stops the server and any process it started, and waits for it to exit, even when an
            // assertion failed.
            server.descendants().forEach(ProcessHandle::destroy);
            server.destroy();
            server.waitFor();
        }
        // With the server gone, the send must fail: menu 21 appears within 30 s and FIRE on it
        // returns to the form.
        until(() -> !listening(), 10000);
        ResourceManager.bestTime = 1200;
        openForm();
        press(RIGHT_SOFT);
        until(() -> menu() == 21, 30000);
        press(FIRE);
        until(() -> text().state == 6 && menu() == 10, 3000);
        press(LEFT_SOFT);
        until(() -> menu() == 9, 3000);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
    }

    static boolean listening() {
        // Connects with a 1 s timeout; any IOException, refused or timed out, counts as not
        // listening.
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress("localhost", PORT), 1000);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Main menu, contest, submit, yes: the form. */
    static void openForm() {
        mainMenuItem(2);
        // Main menu row 2 opens menu 9, whose first row leads to menu 23 and then to the form at
        // text state 6 under menu 10.
        until(() -> menu() == 9, 3000);
        press(FIRE);
        until(() -> menu() == 23, 3000);
        press(FIRE);
        until(() -> text().state == 6 && menu() == 10, 3000);
    }

    /** Sends the form and gives the rank the server answered; ends at the main menu. */
    static int send() {
        // Menu 20 shows the server's answer in detailLines, which must start with language string
        // 46 followed by the rank.
        press(RIGHT_SOFT);
        until(() -> menu() == 20, 10000);
        String answer = String.join(" ", (String[]) get(text(), "detailLines"));
        press(RIGHT_SOFT);
        until(() -> text().state == 9 && menu() == 12, 5000);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
        String prefix = ResourceManager.langStrings[46];
        assertTrue(answer, answer.startsWith(prefix));
        // Takes the text after the prefix up to the first space: prefix followed by "1 ..." gives
        // 1; a non-number throws NumberFormatException.
        return Integer.parseInt(answer.substring(prefix.length()).split(" ")[0]);
    }

    @Test
    public void job10Rules() {
        // Row 1 of menu 9 opens the paged rules at text state 10 under menu 13, whose thumb is
        // panel entry 37.
        mainMenuItem(2);
        until(() -> menu() == 9, 3000);
        press(DOWN, FIRE);
        until(() -> text().state == 10 && menu() == 13, 3000);
        turnPages(37);
        press(LEFT_SOFT);
        until(() -> menu() == 9, 3000);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
    }

    @Test
    public void job11Info() {
        // Main menu row 3 shows language string 64 as message lines, at text state 9 under menu
        // 12.
        mainMenuItem(3);
        until(() -> text().state == 9 && menu() == 12, 3000);
        String[] lines = get(text(), "messageLines");
        assertEquals(ResourceManager.langStrings[64], String.join(" ", lines));
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
    }

    @Test
    public void job13HostPauseAndResume() throws Exception {
        MusicPlayer music = MIDletController.getMusicPlayer();
        MIDletController midlet = MIDletController.getInstance();
        // pauseApp stops the music (track -1) and startApp plays track 0 again; hideNotify and
        // showNotify do the same on the story screen.
        midlet.pauseApp();
        assertEquals(Integer.valueOf(-1), get(music, "playingTrack"));
        midlet.startApp();
        assertEquals(Integer.valueOf(0), get(music, "playingTrack"));
        mainMenuItem(0);
        until(() -> screen() instanceof StoryScreen && story().state == 4, 3000);
        canvas().hideNotify();
        assertEquals(Integer.valueOf(-1), get(music, "playingTrack"));
        canvas().showNotify();
        assertEquals(Integer.valueOf(0), get(music, "playingTrack"));
        startLevel();
        // Hiding the canvas during a level also pauses it and opens menu 6; FIRE resumes after
        // showNotify.
        canvas().hideNotify();
        assertEquals(1, level().state);
        until(() -> menu() == 6, 3000);
        canvas().showNotify();
        press(FIRE);
        until(Phone::playing, 3000);
        leaveLevel();
    }

    @Test
    public void job14SavedData() {
        // Clearing the fields and reloading shows that job09's name and code were stored; the form
        // then opens filled with them.
        ResourceManager.savedName = "";
        ResourceManager.savedCode = "";
        ResourceManager.loadSavedData();
        assertEquals("BOB", ResourceManager.savedName);
        assertEquals("0123456789", ResourceManager.savedCode);
        openForm();
        StringBuffer[] fields = get(text(), "fieldBuffers");
        assertEquals("BOB", fields[0].toString());
        assertEquals("0123456789", fields[1].toString());
        press(LEFT_SOFT);
        until(() -> menu() == 9, 3000);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
    }

    @Test
    public void job15Music() {
        MusicPlayer music = MIDletController.getMusicPlayer();
        mainMenuItem(1);
        until(() -> menu() == 3, 3000);
        // FIRE steps the volume to index 3, where the player is STARTED on track 1 in options;
        // returning to the main menu switches to track 0, and one more step wraps to 0, which
        // stops the music.
        while (music.volumeIndex != 3) {
            press(FIRE);
            sleep(1200);
        }
        javax.microedition.media.Player player = get(music, "player");
        assertEquals(javax.microedition.media.Player.STARTED, player.getState());
        assertEquals(Integer.valueOf(1), get(music, "playingTrack"));
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
        assertEquals(Integer.valueOf(0), get(music, "playingTrack"));
        player = get(music, "player");
        assertEquals(javax.microedition.media.Player.STARTED, player.getState());
        mainMenuItem(1);
        until(() -> menu() == 3, 3000);
        press(FIRE);
        until(() -> music.volumeIndex == 0, 3000);
        sleep(1200);
        press(LEFT_SOFT);
        until(() -> menu() == 0, 3000);
        assertEquals(Integer.valueOf(-1), get(music, "playingTrack"));
    }

    @Test
    public void lastJob12Exit() {
        MIDletController midlet = MIDletController.getInstance();
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
        // Main menu row 4 opens menu 2; its row 1 ends the MIDlet, so the emulator drops its
        // context, running turns false and the music stops.
        mainMenuItem(4);
        until(() -> menu() == 2, 3000);
        press(DOWN, FIRE);
        until(() -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null, 3000);
        assertFalse((Boolean) get(midlet, "running"));
        assertEquals(Integer.valueOf(-1), get(MIDletController.getMusicPlayer(), "playingTrack"));
    }

    /** From the story's first page to the first level's start; gives when the level was asked for. */
    static long startLevel() {
        until(() -> screen() instanceof StoryScreen && story().state == 4 && menu() == 22, 3000);
        // Two right soft presses are needed, and start is taken between them, just before the one
        // that asks for the level.
        press(RIGHT_SOFT);
        long start = System.currentTimeMillis();
        press(RIGHT_SOFT);
        until(Phone::playing, 10000);
        return start;
    }

    /** Back, quit, yes: from a running or paused level to the main menu. */
    static void leaveLevel() {
        // A running level is paused first; a paused one is already at menu 6.
        if (menu() != 6) {
            press(RIGHT_SOFT);
            until(() -> menu() == 6, 3000);
        }
        // UP, FIRE must land on the row that opens menu 5; DOWN, FIRE on that menu confirms.
        press(UP, FIRE);
        until(() -> menu() == 5, 3000);
        press(DOWN, FIRE);
        until(() -> menu() == 0 && screen() instanceof TextInputScreen, 3000);
    }
}
