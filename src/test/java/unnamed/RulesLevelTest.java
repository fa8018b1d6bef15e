/*
 * Tests Hero, Obstacle and GameScreen directly with the frame loop stopped, feeding keys through
 * Phone.keys and calling update or advance once per frame. The runner is checked by its state
 * numbers, obstacles by their position, kind and collidesWith, and the level by its private
 * distance, tick count and the switch it asks the canvas for.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** The runner's states, the obstacles' states and the level's own rules. */
public class RulesLevelTest {
    private MainCanvas canvas;

    @Before
    public void stopLoop() {
        // Clears input and any switch request left by another test.
        canvas = quiet();
        keys(0, 0);
        set(canvas, "switchPending", false);
    }

    /** Updates the runner until it reaches the state, or fails. */
    private static int runUntil(Hero runner, int state, int pressed, int held) {
        // The clock passed to update goes up by 4000 each frame; the returned 1-based frame count
        // lets callers check how long a state lasts.
        for (int frame = 1; frame < 100; frame++) {
            keys(pressed, held);
            runner.update(frame * 4000, true);
            if (runner.state == state) {
                return frame;
            }
        }
        throw new AssertionError("never reached state " + state + ", in " + runner.state);
    }

    @Test
    public void runnerDucksCrouchesJumpsAndRecovers() {
        Hero runner = new Hero();
        // Holding UP (bit 2) reaches state 3 and holding DOWN (bit 64) state 6; releasing returns
        // to 0.
        runUntil(runner, 3, 0, 2);
        assertFalse(runner.isIdleState());
        runUntil(runner, 0, 0, 0);
        runUntil(runner, 6, 0, 64);
        runUntil(runner, 0, 0, 0);
        // Both held is neither: FIRE jumps.
        runUntil(runner, 8, 256, 2 | 64);
        assertTrue(runner.isIdleState());
        // 177 is the y the runner starts and lands at; the loop records the smallest y reached
        // while FIRE keeps being pressed, until state 10.
        int highest = 177;
        for (int frame = 0; frame < 200 && runner.state != 10; frame++) {
            keys(256, 0);
            runner.update(frame * 4000, true);
            highest = Math.min(highest, runner.posY);
        }
        assertEquals(10, runner.state);
        assertTrue(highest < 177);
        assertEquals(177, runner.posY);
        runUntil(runner, 0, 0, 0);
        // After startFlash, returning to 0 takes exactly 12 frames, even with keys pressed.
        runner.startFlash();
        assertEquals(12, runUntil(runner, 0, 256, 2));
        // startFaint leaves isIdleState true; with keys it passes state 12 before 0.
        runner.startFaint();
        assertTrue(runner.isIdleState());
        runUntil(runner, 12, 256, 2);
        runUntil(runner, 0, 256, 0);
        runner.startBlink();
        assertTrue(runner.blinking);
        // Blinking must end within 60 updates that get no clock time and no input.
        for (int frame = 0; frame < 60; frame++) {
            runner.update(0, false);
        }
        assertFalse(runner.blinking);
    }

    @Test
    public void approachingObstaclesHitUnlessDodged() {
        Hero runner = new Hero();
        Obstacle barrel = new Obstacle();
        barrel.setKind(63);
        // setFixedX takes x in thousandths, so 100000 places the barrel at 100.
        barrel.setFixedX(100000);
        assertEquals(100, barrel.posX);
        assertTrue(barrel.collidesWith(runner, 0));
        runner.state = 6;
        // A runner in state 6 dodges at offset 47 but not 46, blinking avoids any hit, and x 120
        // is out of reach.
        assertFalse(barrel.collidesWith(runner, 47));
        assertTrue(barrel.collidesWith(runner, 46));
        runner.state = 0;
        runner.blinking = true;
        assertFalse(barrel.collidesWith(runner, 0));
        runner.blinking = false;
        barrel.setFixedX(120000);
        assertFalse(barrel.collidesWith(runner, 0));
        // advance moves the kind 63 barrel 5 pixels left.
        barrel.advance();
        assertEquals(115, barrel.posX);
        // Hit: it waits 12 frames, then is sent back to the right and freed off screen.
        barrel.setAnimState(2);
        for (int frame = 0; frame < 12; frame++) {
            barrel.advance();
        }
        assertEquals(115, barrel.posX);
        assertFalse(barrel.collidesWith(runner, 0));
        for (int frame = 0; frame < 30 && barrel.kind != -1; frame++) {
            barrel.advance();
        }
        assertEquals(-1, barrel.kind);
        // Kind 64 at x 0 is also freed, set to kind -1, within 30 frames.
        barrel.setKind(64);
        barrel.setFixedX(0);
        for (int frame = 0; frame < 30 && barrel.kind != -1; frame++) {
            barrel.advance();
        }
        assertEquals(-1, barrel.kind);
    }

    @Test
    public void risingObstaclesHitOnlyWhenUp() {
        Hero runner = new Hero();
        Obstacle bird = new Obstacle();
        // Kind 65 starts out of reach and hits only after more than 9 advances; a runner in state
        // 3 avoids it, and it is freed within 200 frames in all.
        bird.setKind(65);
        bird.setFixedX(150000);
        int frame = 0;
        while (!bird.collidesWith(runner, 0)) {
            bird.advance();
            assertTrue(++frame < 100);
        }
        assertTrue(frame > 9);
        runner.state = 3;
        assertFalse(bird.collidesWith(runner, 0));
        while (bird.kind != -1) {
            bird.advance();
            assertTrue(++frame < 200);
        }
    }

    private static int distance(GameScreen level) {
        return get(level, "distance");
    }

    @Test
    public void levelScrollsSpawnsPenalisesAndEnds() {
        GameScreen level = new GameScreen();
        // One update of level 0 advances distance by Hero.speeds[0]; holding UP for two updates
        // leaves the runner busy, and then the scroll stops.
        level.startLevel(0);
        level.update();
        assertEquals(Hero.speeds[0], distance(level));
        Hero runner = get(level, "runner");
        keys(0, 2);
        level.update();
        level.update();
        assertFalse(runner.isIdleState());
        int stopped = distance(level);
        level.update();
        assertEquals(stopped, distance(level));
        keys(0, 0);
        // The track's column 10 (an obstacle of kind 63) spawns once the view reaches column 1.
        runUntilIdle(runner, level);
        set(level, "distance", 29000 - Hero.speeds[0]);
        // distance one step short of 29000 makes this update reach it: column 1 at 29 pixels per
        // column, in thousandths.
        level.update();
        assertEquals(63, ((Obstacle[]) get(level, "obstacles"))[0].kind);
        // The penalty tile in column 6 stands under the runner's x 48 at 126 pixels.
        ((Obstacle[]) get(level, "obstacles"))[0].setKind(-1);
        runUntilIdle(runner, level);
        int before = level.elapsedTicks;
        set(level, "distance", 126000 - Hero.speeds[0]);
        // Reaching 126000 adds 84 ticks on top of the frame's own tick and puts the runner in
        // state 11.
        level.update();
        assertEquals(before + 1 + 84, level.elapsedTicks);
        assertEquals(11, runner.state);
        // The same step reaches the ball in column 13; it lines up with the grid like the
        // obstacles, at 261 pixels less 126 % 29.
        assertEquals(251000, (int) (Integer) get(level, "ballX"));
        // The limit counts from the level's start.
        level.elapsedTicks = 3600;
        // At 3600 ticks the level asks the canvas for state 1.
        level.update();
        assertTrue((Boolean) get(canvas, "switchPending"));
        assertEquals(1, (int) (Integer) get(canvas, "nextState"));
        level.dispose();
    }

    private static void runUntilIdle(Hero runner, GameScreen level) {
        // Updates the level until the runner stands in state 0 again, so the next step starts from
        // it.
        while (runner.state != 0) {
            level.update();
        }
    }

    @Test
    public void onlyTheLastLevelKeepsABetterTime() {
        // Each run is level, ticks and stored best; only level 2 saves, and only when the best is
        // -1 or larger. It stores ticks + 1 because the finishing update adds one, so {2, 400,
        // 500} stores 401 and {2, 450, 400} keeps 400.
        int[][] runs = {{0, 500, -1}, {2, 500, -1}, {2, 400, 500}, {2, 450, 400}};
        boolean[] newRecord = {false, true, true, false};
        for (int run = 0; run < runs.length; run++) {
            ResourceManager.bestTime = runs[run][2];
            GameScreen level = new GameScreen();
            level.startLevel(runs[run][0]);
            level.elapsedTicks = runs[run][1];
            set(level, "startTicks", runs[run][1]);
            set(level, "distance", 29000 * (24 - 9));
            level.update();
            assertEquals(2, level.state);
            assertEquals(newRecord[run], level.newRecord);
            assertEquals(newRecord[run] ? runs[run][1] + 1 : runs[run][2], ResourceManager.bestTime);
            level.dispose();
        }
    }
}
