package example;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.game.GameView;

import com.normefen.jewel.scarabs.play.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Starts the game as its host would and plays a touch script on it.
 * The script (property game.script: a file, or the steps themselves) holds steps separated by ';' or new lines:
 * "hold" (a finger down on the left half), "release" (the finger up on the right half: a shot) and "wait MS".
 * The last frame drawn while the game was on is written as a PNG (property game.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = GameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGame {

    @Test
    public void play() throws Exception {
        String script = System.getProperty("game.script", "release; wait 300; hold; wait 300; release; wait 5000");
        // A value naming an existing file is read as the script; any other value is the script
        // itself.
        if (new File(script).isFile()) {
            script = new String(Files.readAllBytes(new File(script).toPath()));
        }
        File png = new File(System.getProperty("game.png", "target/last-frame.png"));

        GameSurface.Holder holder = new GameSurface.Holder(1080, 1920, true);
        GameSurface.holder = holder;
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        GameView game = start.gameView;
        Bitmap[] shown = new Bitmap[1];
        holder.onPost = frame -> {
            if (!game.gameOver) {
                // A copy, because every frame is drawn into the same bitmap. Frames posted after
                // game over are skipped, so the last frame of play stays.
                shown[0] = frame.copy(Bitmap.Config.ARGB_8888, false);
            }
        };
        // The stepping loop is held after its first frame until here, so the hook is in place for
        // every frame after that.
        holder.release();

        // Splitting can give blank steps, and those fall to the skip below, like unknown ones.
        for (String step : script.split("[;\n]")) {
            if (!game.loopThread.isAlive()) {
                break;
            }
            String[] words = step.trim().split("\\s+");
            if (words[0].equals("hold")) {
                touch(game, MotionEvent.ACTION_DOWN, game.viewWidth / 4f);
            } else if (words[0].equals("release")) {
                touch(game, MotionEvent.ACTION_UP, game.viewWidth * 3 / 4f);
            } else if (words[0].equals("wait")) {
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end && game.loopThread.isAlive()) {
                    Thread.sleep(10);
                }
            } else {
                // Unknown steps print nothing.
                continue;
            }
            System.out.printf("%-12s score=%d playerX=%d gameOver=%b%n", step.trim(), game.score, game.player.x,
                    game.gameOver);
        }
        // The join means no frame is posted while the PNG is written.
        game.running = false;
        game.loopThread.join();

        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            shown[0].compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("score=" + game.score + " gameOver=" + game.gameOver + " finished=" + start.isFinishing()
                + " frame=" + png.getAbsolutePath());
    }

    private static void touch(GameView game, int action, float x) {
        // The touch lands at mid-height. Down time and event time are both 0.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, game.viewHeight / 2f, 0));
    }
}
