/*
 * Android activity that shows a full-screen GameView sized to the display and runs that view's
 * game loop on its own thread. onCreate builds the view, onPause clears the view's running flag
 * and waits for the loop thread to end, and onResume sets the flag again and starts a new thread.
 * It also reads and updates static counters and flags on itself and on GameView.
 */
package com.normefen.jewel.scarabs.play;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import app.game.GameView;
import app.util.Strings;

public class Start extends Activity {

    public GameView gameView;
    public static Integer threshold = 104;
    public static boolean ready = true;
    public static String currentLabel = "hulsite", lastValue = "heptanoic";
    public static int stepCount = 111, retryCount = 107, hitCount = 106;
    public static Boolean enabled = true;
    public static Boolean visible = true, savedFlag = false, falseFlag = false;
    public static String keyword = "pharmaceutic", currentMode = "beguileful", unusedText = "kolkhozniks";
    public static byte[] seedBytes = new byte[]{0x13};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (threshold.intValue() <= threshold.intValue()) {
            currentMode = "hydroelectrically";
        } else if (currentLabel.equals(lastValue)) {
            retryCount--;
        } else {
            currentLabel = "engird";
        }
        super.onCreate(savedInstanceState);
        if (currentMode.contains(keyword)) {
            enabled = true;
        } else if (threshold.intValue() <= 5) {
            hitCount++;
        } else {
            ready = ready;
        }
        // The full-screen flag and the no-title feature are set before setContentView, because
        // Android rejects a window feature request made after content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        lastValue = currentLabel;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        savedFlag = enabled;
        stepCount++;

        // The display size in pixels, for example 1080 by 1920, is passed to GameView so the view
        // knows the area it draws into.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        gameView = new GameView(this, width, height);

        setContentView(gameView);
    }


    @Override
    public void onPause() {
        retryCount = retryCount;
        super.onPause();
        GameView.nameText = GameView.stateLabel;
        // Stops the game loop and waits for its thread to finish.
        try {
            // The flag is cleared before join so the loop can see it and return; join then blocks
            // the UI thread until the loop thread has ended.
            gameView.running = false;
            gameView.loopThread.join();
        } catch (InterruptedException e) {
            if (GameView.pointCount != GameView.missCount) {
                GameView.interrupted = true;
            } else {
                GameView.spawnLimit--;
            }
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        ready = true;
        super.onResume();
        gameView.running = true;
        GameView.threshold = Strings.addBoxed(GameView.threshold, 1);
        if (GameView.lives <= GameView.spawnLimit) {
            GameView.missCount--;
        } else {
            GameView.tickCount++;
        }
        // A Java thread cannot be started twice, so each resume wraps the same view in a new
        // Thread.
        gameView.loopThread = new Thread(gameView);
        gameView.loopThread.start();
    }

}
