/*
 * Runs one level of a side-scrolling run: startLevel loads images, the three map layers and the
 * HUD, then update advances the game once per tick and paint draws it. Progress is kept in
 * distance, in thousandths of a pixel, and the map layers, obstacles and ball are all shifted by
 * the same scrollStep so they stay on the 29-pixel tile grid. Spawn codes from the level data show
 * the ball or reuse one of three pooled obstacles, and hits add penalty ticks to the running time.
 * A level ends on the per-level tick limit or near the map end, after which the runner walks off
 * screen before the next screen is requested.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    // 0 = running, 1 = paused, 2 = level finished
    public int state;

    /**
     * Ticks allowed per level, counted from startTicks rather than from zero.
     */
    private static final int[] timeLimits = {3600, 3600, 3600};
    /**
     * Image id sets per level index, passed to loadImages and releaseImagesExcept in startLevel.
     */
    private static final int[][] levelImageIds = {ResourceManager.preloadImageIds, ResourceManager.preloadImageIds, ResourceManager.preloadImageIds};
    /**
     * Ball frame order: frame 0 is held for five steps, then frames 1 and 2 for one each.
     */
    private static final int[] ballFrames = {0, 0, 0, 0, 0, 1, 2};

    private int level;
    private TileMap background;
    private TileMap eventMap;
    private TileMap decorMap;
    private Hero runner;
    /**
     * Scroll per tick in thousandths of a pixel, taken from Hero.speeds for the level.
     */
    private int scrollStep;
    /**
     * Pool of three obstacles reused round-robin; kind -1 marks a free slot.
     */
    private Obstacle[] obstacles;
    /**
     * Slot the next spawn takes, even if that obstacle is still active.
     */
    private int nextObstacle;
    /**
     * One spawn code per row of layer 1, indexed by the row computed from distance.
     */
    private byte[] spawnTrack;
    /**
     * Last row whose code was read, so each row fires only once.
     */
    private int lastSpawnRow;
    private AnimatedSprite ball;
    /**
     * Ball x in thousandths of a pixel.
     */
    private int ballX;
    private Image penaltyIcons;
    private Image progressIcon;
    private KeyframeAnimation bottomBar;
    private KeyframeAnimation hudLayer;
    private int progressX;
    private int progressY;
    private int progressRange;
    /**
     * Reset only when level 0 starts, so it runs on across levels.
     */
    public  int elapsedTicks;
    public  boolean newRecord;
    /**
     * elapsedTicks at the start of this level, the base for the time limit.
     */
    private int startTicks;
    private String timeText;
    /**
     * Starts at 0, so a resume without a prior pause sets the game running.
     */
    private int savedState;
    /**
     * Ticks run in this level; drives the penalty blink and icon.
     */
    private int frameCount;
    private int lastPenaltyFrame;
    private int lastPenalty;
    private int distance;

    /**
     * Starts paused (1) until startLevel sets it to running.
     */
    public GameScreen() {
        savedState = 0;
        state = 1;
    }

    public final void dispose() {
        ResourceManager.releaseAllImages();
        background = null;
        eventMap = null;
        decorMap = null;
        runner = null;
        obstacles = null;
        spawnTrack = null;
        ball = null;
        penaltyIcons = null;
        progressIcon = null;
        timeText = null;
        bottomBar = null;
        hudLayer = null;
        ResourceManager.collectGarbage();
    }

    public final void startLevel(int levelIndex) {
        state = 0;
        level = levelIndex;
        // The new set is loaded before the rest is released and before any getImage call below or
        // in loadLevel.
        ResourceManager.loadImages(levelImageIds[level]);
        ResourceManager.releaseImagesExcept(levelImageIds[level]);
        runner = new Hero();
        obstacles = new Obstacle[3];
        for (int i = 0; i < 3; i++) {
            obstacles[i] = new Obstacle();
        }
        Image image = ResourceManager.getImage(5011);
        // The ball image holds three frames side by side, so each cell is a third of its width.
        ball = SpriteSet.createFrame(image, image.getWidth() / 3, image.getHeight(), 0, 0, ballFrames);
        ball.visible = false;
        penaltyIcons = ResourceManager.getImage(5019);
        progressIcon = ResourceManager.getImage(5020);
        bottomBar = ResourceManager.createAnimation("screens.bvg", 14);
        MainCanvas.alignSprite(bottomBar, 40);
        hudLayer = ResourceManager.createAnimation("screens.bvg", 16);
        MainCanvas.alignSprite(hudLayer, 17);
        // HUD property 33 gives the progress bar x, y and length that paint uses.
        progressX = hudLayer.getProperty(33, 1);
        progressY = hudLayer.getProperty(33, 2);
        progressRange = hudLayer.getProperty(33, 3);
        loadLevel();
        frameCount = 0;
        // Later levels keep the previous elapsedTicks, so the stored best time covers all levels.
        if (levelIndex == 0) {
            timeText = "00:00";
            elapsedTicks = 0;
        }
        startTicks = elapsedTicks;
        // -18 keeps the penalty icon hidden on the first frame, because 0 - (-18) = 18 is not below
        // 18.
        lastPenaltyFrame = -18;
        distance = 0;
        // Bottom-aligns the background to the 320-pixel screen: with 11 rows its top is at 320 -
        // 319 = 1.
        background.setOrigin(distance / 1000, 320 - background.rows * 29);
        eventMap.setOrigin(distance / 1000, 233);
        decorMap.setOrigin(distance / 1000, 262);
        scrollLayers();
    }

    /**
     * Only the first pause records the state; a second call would otherwise save 1 and resume
     * would stay paused.
     */
    public final void pause() {
        if (state != 1) {
            MIDletController.getMusicPlayer().stopPlayback();
            savedState = state;
            state = 1;
        }
    }

    public final void resume() {
        state = savedState;
    }

    public final void update() {
        switch (state) {
            case 0:
                MIDletController.getMusicPlayer().playTrack(0, false);
                updateGame();
                break;
            // In the finished state the clock and scrolling stop; only the runner and obstacles
            // still move.
            case 2:
                MIDletController.getMusicPlayer().playTrack(0, false);
                runner.update(distance, false);
                // the runner walks off the right edge before the level ends
                if (runner.posX - runner.currentFrame.cellWidth / 2 > 240) {
                    MIDletController.getInstance().canvas.requestScreen(1, 2, -1, false, false, -1L);
                } else {
                    // Moves at the level's scroll speed in whole pixels, since the map no longer
                    // scrolls.
                    runner.setPosition(runner.posX + Hero.speeds[level] / 1000, runner.posY);
                }
                for (int i = 0; i < 3; i++) {
                    Obstacle o = obstacles[i];
                    if (o.kind != -1) {
                        o.advance();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layer origins go negative as distance grows, while obstacles and the ball move by scrollStep
     * in thousandths, so all shift together.
     */
    private void scrollLayers() {
        background.setOrigin(-distance / 1000, background.originY);
        eventMap.setOrigin(-distance / 1000, eventMap.originY);
        decorMap.setOrigin(-distance / 1000, decorMap.originY);
        for (int i = 0; i < 3; i++) {
            Obstacle o = obstacles[i];
            if (o.kind != -1) {
                o.moveBy(scrollStep);
            }
        }
        // ballX moves even while the ball is hidden.
        ballX -= scrollStep;
        ball.setPosition(ballX / 1000, ball.getBottom());
    }

    private void updateGame() {
        frameCount++;
        elapsedTicks++;
        this.runner.update(distance, true);
        // The map scrolls only while isIdleState holds; otherwise distance stays put but the clock
        // still runs.
        if (this.runner.isIdleState()) {
            // Caps scrolling so the map's right edge stays at the 240-pixel screen edge: with 100
            // columns the cap is (2900 - 240) * 1000 = 2660000.
            distance = Math.min(distance + scrollStep, (29 * background.cols - 240) * 1000);
            scrollLayers();
        }
        int row;
        // The row read is 9 tiles, 261 pixels, past the left edge, just beyond the screen; at
        // distance 58500 it is 58500 / 29000 + 9 = 11.
        if ((row = distance / 29000 + 9) != lastSpawnRow && row < spawnTrack.length) {
            lastSpawnRow = row;
            byte value;
            // 62 spawns the ball, 63 and above spawn an obstacle of that kind
            if ((value = spawnTrack[lastSpawnRow]) == 62) {
                // Places the spawn on its tile column: at distance 70000, 70 % 29 = 12, so the
                // ball appears at x 261 - 12 = 249.
                ballX = (261 - distance / 1000 % 29) * 1000;
                ball.setPosition(ballX / 1000, 146);
                ball.visible = true;
            } else if (value >= 63) {
                Obstacle o = obstacles[nextObstacle];
                o.setKind(value);
                o.setFixedX(261000 - distance / 1000 % 29 * 1000);
                nextObstacle = (nextObstacle + 1) % 3;
            }
        }
        // Tiles 57 and 58 on the last row of eventMap under the runner's column make it faint,
        // except in runner states 9, 11 and 12.
        if (this.runner.state != 11 && this.runner.state != 12) {
            int column = (distance / 1000 + this.runner.posX) / 29;
            int tile = eventMap.cellAt(column, eventMap.rows - 1);
            if (57 <= tile && tile < 59 && this.runner.state != 9) {
                this.runner.startFaint();
                addPenalty(84);
            }
        }
        for (int i = 0; i < 3; i++) {
            Obstacle o = obstacles[i];
            if (o.kind != -1) {
                o.advance();
                int column = (distance / 1000 + this.runner.posX) / 29;
                int tile = eventMap.cellAt(column, eventMap.rows - 1);
                if (o.collidesWith(this.runner, tile)) {
                    this.runner.startFlash();
                    // Kinds 63 and 64 cost 60 ticks, all others 120.
                    if (o.kind != 63 && o.kind != 64) {
                        addPenalty(120);
                    } else {
                        addPenalty(60);
                    }
                    // In state 2 collidesWith no longer matches, so one contact is charged once.
                    o.setAnimState(2);
                }
            }
        }
        ball.nextFrame();
        // Touching the ball starts the blink; Obstacle.collidesWith returns false while the
        // runner's blinking flag is set.
        if (this.runner.currentFrame.collidesWith(ball, false)) {
            ball.visible = false;
            this.runner.startBlink();
        }
        timeText = ResourceManager.formatTime(elapsedTicks);
        // Checked before the finish test, so a timeout wins in the tick the level would end.
        if (elapsedTicks - startTicks >= timeLimits[level]) {
            MIDletController.getInstance().canvas.switchTo(1, 1, -1);
            return;
        }
        // Ends 9 tiles before the map end: with 100 columns at 29 * 91 = 2639 pixels, below the
        // scroll cap of 2660.
        if (distance / 1000 >= 29 * (background.cols - 9)) {
            state = 2;
            newRecord = false;
            // Only level 2 stores a best time; -1 means none is stored yet.
            if (level == 2 && (ResourceManager.bestTime == -1 || elapsedTicks < ResourceManager.bestTime)) {
                ResourceManager.bestTime = elapsedTicks;
                ResourceManager.saveData();
                newRecord = true;
            }
        }
    }

    /**
     * Penalty ticks are added to elapsedTicks, so they lengthen the shown time and the recorded
     * best, and they count toward the limit.
     */
    private void addPenalty(int ticks) {
        lastPenaltyFrame = frameCount;
        lastPenalty = ticks;
        elapsedTicks += ticks;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        background.paint(g);
        for (int i = 0; i < 3; i++) {
            Obstacle o = obstacles[i];
            // Kinds 65 and up draw behind the ball and runner, kinds 63 and 64 after eventMap, in
            // front of them.
            if (o.kind >= 65) {
                o.paint(g);
            }
        }
        ball.draw(g);
        runner.paint(g);
        eventMap.paint(g);
        for (int i = 0; i < 3; i++) {
            Obstacle o = obstacles[i];
            if (o.kind >= 63 && o.kind < 65) {
                o.paint(g);
            }
        }
        decorMap.paint(g);
        hudLayer.paint(g);
        // Icon x runs from progressX at distance 0 to progressX + progressRange at the finish
        // distance 29000 * (cols - 9).
        g.drawImage(progressIcon, progressX + progressRange * distance / (29000 * (background.cols - 9)), progressY, 3);
        // the time blinks for a while after a penalty
        if (frameCount % 2 == 0 || frameCount - lastPenaltyFrame > 18) {
            hudLayer.drawText(g, 32, 3, timeText, 2);
        }
        // The icon rises for 18 frames from y 175; at 9 frames it sits at 175 - 29 * 9 / 18 = 161.
        if (frameCount - lastPenaltyFrame < 18) {
            int y = 175 - 29 * (frameCount - lastPenaltyFrame) / 18;
            int frameWidth = penaltyIcons.getWidth() / 3;
            int frame = -1;
            // The icon frame follows the penalty size: 60, 84 and 120 ticks give frames 0, 1 and
            // 2.
            if (lastPenalty == 60) {
                frame = 0;
            } else if (lastPenalty == 84) {
                frame = 1;
            } else if (lastPenalty == 120) {
                frame = 2;
            }
            ResourceManager.drawAligned(g, penaltyIcons, frame * frameWidth, 0, frameWidth, penaltyIcons.getHeight(), 0, runner.posX, y, 33);
        }
        // The bottom bar and its text show only while running.
        if (state == 0) {
            bottomBar.paint(g);
            bottomBar.drawText(g, 30, 33, ResourceManager.langStrings[32], 0);
        }
    }

    private void loadLevel() {
        int imageId = ResourceManager.getTilesetId(level);
        String mapFile = ResourceManager.formatLevel(level);
        Image image = ResourceManager.getImage(imageId);
        byte[][] mapA = ResourceManager.readMatrix(mapFile, 0);
        background = new TileMap(mapA.length, mapA[0].length, image, 29, 29);
        background.cells = mapA;
        byte[][] mapB = ResourceManager.readMatrix(mapFile, 1);
        // Field 0 of each layer 1 row is the spawn code.
        spawnTrack = new byte[mapB.length];
        for (int i = 0; i < spawnTrack.length; i++) {
            spawnTrack[i] = mapB[i][0];
        }
        lastSpawnRow = 0;
        nextObstacle = 0;
        // Values 46 to 58 in fields 8 and 9 move into eventMap and are cleared in mapB.
        byte[][] grid1 = new byte[mapB.length][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < mapB.length; j++) {
                byte val;
                if ((val = mapB[j][8 + i]) >= 46 && val < 59) {
                    grid1[j][i] = val;
                    mapB[j][8 + i] = 0;
                }
            }
        }
        // Runs after that clearing, so event values in field 9 are already 0 here and stay out of
        // decorMap.
        byte[][] grid2 = new byte[mapB.length][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < mapB.length; j++) {
                grid2[j][i] = mapB[j][9 + i];
            }
        }
        // All three layers share one tileset image with 29-pixel tiles.
        eventMap = new TileMap(grid1.length, grid1[0].length, image, 29, 29);
        eventMap.cells = grid1;
        decorMap = new TileMap(grid2.length, grid2[0].length, image, 29, 29);
        decorMap.cells = grid2;
        scrollStep = Hero.speeds[level];
    }
}
