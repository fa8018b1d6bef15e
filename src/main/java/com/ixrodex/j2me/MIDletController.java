/*
 * Runs the application's lifecycle and its frame loop. The first startApp records the singleton,
 * sets HttpSender.url from the param_3 application property, builds the MainCanvas, makes it
 * current and starts a thread that runs run. Later startApp calls only resume. pause and resume
 * flip a paused flag shared with the loop and forward the change to the canvas. destroyApp stops
 * the music and clears the running flag, so the loop ends at its next check. The MusicPlayer is a
 * static that is created lazily and shared with other classes through getMusicPlayer.
 */
package com.ixrodex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;
import unnamed.MusicPlayer;
import unnamed.HttpSender;

public class MIDletController
extends MIDlet
implements Runnable {
    /**
     * Set by the first startApp and never set back to null here; pause, resume, the loop and other
     * classes reach all shared state through it.
     */
    private static MIDletController instance = null;
    public static Display display;
    private boolean paused = false;
    public MainCanvas canvas;
    private Thread gameThread;
    /**
     * volatile so that the false written by stopGameLoop on one thread is seen by the loop check
     * in run on another.
     */
    private volatile boolean running;
    private static MusicPlayer musicPlayer = null;

    public static MIDletController getInstance() {
        return instance;
    }

    public void startApp() throws MIDletStateChangeException {
        if (instance == null) {
            MIDletController.instance = this;
            this.paused = false;
            display = Display.getDisplay(this);
            // When the property is present it is trimmed and replaces the default endpoint.
            if (super.getAppProperty("param_3") == null) {
                HttpSender.url = "http://www.sponsor.example/wap/dados.php";
            } else {
                HttpSender.url = super.getAppProperty("param_3").trim();
            }
            MIDletController.instance.canvas = new MainCanvas();
            MIDletController.instance.canvas.switchTo(0, 0, 1);
            // Creates the shared player now, so later getMusicPlayer calls reuse it.
            MIDletController.getMusicPlayer();
            display.setCurrent(MIDletController.instance.canvas);
            MIDletController.startGameLoop();
        } else {
            // A repeated startApp only undoes a pause; the canvas and the loop thread are kept as
            // they are.
            MIDletController.instance.resume();
        }
    }

    public void pauseApp() {
        this.pause();
    }

    /**
     * Repeated pauses do nothing, so canvas.pause runs once per pause.
     */
    public final synchronized void pause() {
        if (!MIDletController.instance.paused) {
            MIDletController.instance.paused = true;
            MIDletController.instance.canvas.pause();
        }
    }

    public final synchronized void resume() {
        if (MIDletController.instance.paused) {
            MIDletController.instance.paused = false;
            MIDletController.instance.canvas.resume();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (MIDletController.getMusicPlayer() != null) {
            MIDletController.musicPlayer.stopPlayback();
        }
        MIDletController.stopGameLoop();
    }

    public final void quit() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    private static void startGameLoop() {
        // wait for a previous loop thread to finish before starting a new one
        while (MIDletController.instance.gameThread != null && !MIDletController.instance.running && MIDletController.instance.gameThread.isAlive()) {
            try {
                Thread.sleep(83);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        MIDletController.instance.gameThread = new Thread(MIDletController.instance);
        MIDletController.instance.running = true;
        MIDletController.instance.gameThread.start();
    }

    private static void stopGameLoop() {
        // Only clears the flag: the thread finishes its current frame and exits at the next loop
        // check, which is why startGameLoop may have to wait for it.
        MIDletController.instance.running = false;
    }

    public void run() {
        while (MIDletController.instance.running) {
            try {
                long currentTime = System.currentTimeMillis();
                this.canvas.update();
                // update runs every frame, but drawing happens only while the canvas is the screen
                // on display.
                if (MIDletController.display.getCurrent() == this.canvas) {
                    this.canvas.render();
                    this.canvas.flushGraphics();
                }
                // While paused, frame pacing is skipped and the next frame starts at once.
                if (MIDletController.instance.paused) continue;
                // pace frames to roughly 83 ms each
                long timeDiff = System.currentTimeMillis() - currentTime;
                // Example: a frame that took 30 ms sleeps 53 ms; a frame of 83 ms or more only
                // yields.
                if (timeDiff < 83) {
                    Thread.sleep(83 - timeDiff);
                    continue;
                }
                Thread.yield();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static MusicPlayer getMusicPlayer() {
        if (MIDletController.musicPlayer == null) {
            MIDletController.musicPlayer = new MusicPlayer();
        }
        return musicPlayer;
    }
}
