package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.normefen.jewel.scarabs.play.Start;

import example.GameSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = GameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    private ActivityController<Start> controller;
    private GameView game;
    private GameSurface.Holder holder;

    @Before
    public void startGame() throws InterruptedException {
        holder = new GameSurface.Holder(1080, 1920, true);
        start();
    }

    private void start() throws InterruptedException {
        GameSurface.holder = holder;
        controller = Robolectric.buildActivity(Start.class).setup();
        game = controller.get().gameView;
        assertTrue(holder.awaitFrame());
        for (Obstacle obstacle : game.obstacles) {
            obstacle.offsetY = -100000;
            obstacle.speed = 0;
        }
    }

    @After
    public void stopGame() throws InterruptedException {
        game.running = false;
        holder.release();
        game.loopThread.join(5000);
    }

    private void touch(int action, float x) {
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1000, 0));
    }

    @Test
    public void startsSizedToTheScreen() {
        assertSame(game, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1080, game.viewWidth);
        assertEquals(1920, game.viewHeight);
        assertEquals(1080, game.background1.bitmap.getWidth());
        assertTrue(game.player.y + game.player.height <= 1920);
        assertTrue(game.running);
    }

    @Test
    public void theBackgroundsScrollLeftAndWrapAroundOnceOffScreen() throws InterruptedException {
        int first = game.background1.offsetX, second = game.background2.offsetX;
        assertTrue(holder.step());
        assertEquals(first - 10, game.background1.offsetX);
        assertEquals(second - 10, game.background2.offsetX);

        game.background1.offsetX = -1075;
        assertTrue(holder.step());
        assertEquals(1080, game.background1.offsetX);
    }

    @Test
    public void holdingTheLeftHalfMovesLeftAndReleasingDriftsRight() throws InterruptedException {
        game.player.x = 500;
        touch(MotionEvent.ACTION_DOWN, 100);
        assertTrue(holder.step());
        assertEquals(470, game.player.x);
        assertTrue(holder.step());
        assertEquals(440, game.player.x);

        touch(MotionEvent.ACTION_UP, 100);
        assertTrue(holder.step());
        assertEquals(470, game.player.x);
        assertEquals(0, game.player.tapCount);
        assertTrue(game.coins.isEmpty());
    }

    @Test
    public void aReleaseOnTheRightFiresACoinThatFliesUpAndScores() throws InterruptedException {
        game.player.x = 300;
        Obstacle target = game.obstacles[0];
        target.offsetX = game.player.x + game.player.width - target.width / 2;
        target.offsetY = 1000;

        touch(MotionEvent.ACTION_UP, 900);
        assertTrue(holder.step());
        assertEquals(1, game.coins.size());
        Coin coin = game.coins.get(0);
        int startY = coin.posY;
        assertTrue(holder.step());
        assertTrue(coin.posY < startY);

        for (int i = 0; i < 40 && game.score == 0; i++) {
            assertTrue(holder.step());
        }
        assertEquals(1, game.score);
        assertTrue(game.coins.isEmpty());
        assertFalse(game.gameOver);
    }

    @Test
    public void eachCoinFliesOnItsOwnAndIsDroppedAboveTheTop() throws InterruptedException {
        touch(MotionEvent.ACTION_UP, 900);
        assertTrue(holder.step());
        touch(MotionEvent.ACTION_UP, 900);
        assertTrue(holder.step());
        assertEquals(2, game.coins.size());
        Coin first = game.coins.get(0), second = game.coins.get(1);
        int firstY = first.posY, secondY = second.posY;
        assertTrue(holder.step());
        assertEquals(firstY - 40, first.posY);
        assertEquals(secondY - 40, second.posY);
        for (Coin coin : new Coin[]{first, second}) {
            int x = coin.width / 2, y = coin.height / 2;
            assertEquals(coin.bitmap.getPixel(x, y), holder.bitmap.getPixel(coin.posX + x, coin.posY + y));
        }

        for (int i = 0; i < 80 && !game.coins.isEmpty(); i++) {
            assertTrue(holder.step());
        }
        assertTrue(game.coins.isEmpty());
        assertEquals(0, game.score);
    }

    @Test
    public void anObstacleThatIsMissedOrHitsThePlayerEndsTheGame() throws InterruptedException {
        Obstacle passing = game.obstacles[0];
        passing.wasHit = false;
        passing.offsetY = 1920 - passing.height - 5;
        passing.speed = 20;
        assertTrue(holder.step());
        assertTrue(game.gameOver);
        holder.release();
        game.loopThread.join(5000);
        assertFalse(game.loopThread.isAlive());
        assertTrue(controller.get().isFinishing());

        holder = new GameSurface.Holder(1080, 1920, true);
        start();
        Obstacle falling = game.obstacles[1];
        falling.offsetX = game.player.x;
        falling.offsetY = game.player.y;
        assertTrue(holder.step());
        assertTrue(game.gameOver);
        holder.release();
        game.loopThread.join(5000);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOnWithTheStateKept() throws InterruptedException {
        game.score = 3;
        holder.release();
        controller.pause();
        assertFalse(game.loopThread.isAlive());
        int frames = holder.frames;
        Thread.sleep(100);
        assertEquals(frames, holder.frames);

        controller.resume();
        assertTrue(game.loopThread.isAlive());
        assertTrue(holder.awaitFrame());
        assertTrue(holder.frames > frames);
        assertEquals(3, game.score);
    }

    @Test
    public void encodedTextDecodesBack() {
        Obstacle obstacle = game.obstacles[0];
        String encoded = obstacle.encodeText("scarab ü");
        assertFalse(encoded.contains("scarab"));
        assertEquals("scarab ü", obstacle.decodeText(encoded));
    }
}
