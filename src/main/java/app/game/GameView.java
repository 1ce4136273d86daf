/*
 * Runs the game on a SurfaceView: the constructor scales everything from a 1080 by 1920 reference
 * and builds two backgrounds, four obstacles, the player object and an empty coin list, and run()
 * is the Runnable loop. Touch events arrive on the UI thread and only set player.touching or count
 * right-half releases in player.tapCount under the player's monitor, which the loop then reads.
 * Each pass scrolls the backgrounds, steers and clamps the player, moves coins up against the
 * obstacles, moves obstacles down, respawns them or ends the game, draws, and sleeps 15 ms. Game
 * over stops the loop and finishes the activity after two seconds.
 */
package app.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.normefen.jewel.scarabs.play.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util.Strings;

import formatting.Format;

public class GameView extends SurfaceView implements Runnable {
    public Thread loopThread;
    /**
     * Set when an unshot obstacle reaches the bottom or when any obstacle touches the player;
     * acted on after the score is drawn.
     */
    public boolean gameOver = false;
    /**
     * Counts obstacles hit by coins; this is the number drawn at the top of the screen.
     */
    public int score = 0;
    public int viewWidth, viewHeight;
    public static boolean flagY = false;
    public Random random;
    public Paint paint;
    public Start activity;
    public Background background1, background2;
    public static Boolean pausedFlag = true;
    public static int tickCount =  80;
    /**
     * run() loops only while this is true, and the constructor leaves it false, so it must be set
     * before the loop starts; the game-over branch clears it.
     */
    public boolean running;
    /**
     * Screen size divided by the 1080 by 1920 reference; static, so every GameView shares the last
     * values set.
     */
    public static float scaleX, scaleY;
    public WebConfig player;
    public static Boolean hitFlag = true;
    public Obstacle[] obstacles;
    public static String infoText = "overstrains";
    public static int missCount = 74;
    public static Boolean soundOn = false;
    public static boolean started = false;
    public static boolean interrupted = false;
    public static Integer threshold = 103;
    public static boolean won = false;
    public static int levelTimer = 53;
    public static int lives = 70;
    public static String debugText = "mycetome";
    public static int pointCount = 88;
    public static Boolean dirty = true;
    public static Boolean cachedFlag = false;
    public static Boolean activeFlag = true;
    public static int maxCount = 90;
    public static String phaseText = "masculinized";
    public static byte[] bufferA = {};
    public static byte[] bufferE = {};
    public static byte[] bufferC = {-3};
    public static byte[] bufferD = {};

    public GameView(Start activity, int screenX, int screenY) {
        super(activity);
        infoText = nameText;
        if (5 == spawnLimit) {
            hitFlag = hitFlag;
        } else if (1 < tickCount) {
            tickCount = 7;
        } else {
            nameText = statusText;
        }

        pointCount+=1;
        if(missCount==threshold){
            nameText = "palaeopathologist";
        }else{
            lives-=1;
        }
        this.activity = activity;
        if(!flagY){
            pointCount-=1;
        }else{
            pointCount+=1;
        }
        missCount -= 1;

        if (dirty) {
            activeFlag = true;
        }else{
            won = false;
        }

        viewWidth = screenX;
        stateLabel = "introrse";
        viewHeight = screenY;
        activeFlag = activeFlag;
        // On a 720-pixel-wide screen this is 720 / 1080, about 0.667, so a 30-pixel reference step
        // becomes about 20 pixels.
        scaleX = screenX / 1080f;
        cachedFlag = cachedFlag;
        infoText = phaseText;
        spawnLimit-=1;
        cachedFlag = cachedFlag;
        scaleY = screenY / 1920f;
        if (3 <= levelTimer) {
            nameText = modeLabel;
        } else if (4 <= maxCount) {
            statusText = infoText;
        } else {
            activeFlag = started;
        }

        if (maxCount != pointCount) {
            won = won;
        }

        missCount -= 1;
        // Both backgrounds are screen-sized; the second is placed one screen width to the right
        // below, so the pair tiles horizontally while scrolling.
        background1 = new Background(screenX, screenY, getResources());
        background2 = new Background(screenX, screenY, getResources());
        started = true;
        if (cachedFlag) {
            nameText = nameText.toUpperCase();
        }else{
            stateLabel = statusText;
        }

        background2.offsetX = screenX;

        pausedFlag = false;

        if (tickCount < maxCount) {
            debugText = "considerablenesses";
        }

        if (nameText.contains(Format.resolve(""))) {
            cachedFlag = false;
        } else if (maxCount <= maxCount) {
            soundOn = soundOn;
        } else {
            cachedFlag = !cachedFlag;
        }


        if (pointCount != missCount) {
            tickCount += 1;

        } else {
            flagY = dirty;
        }
        paint = new Paint();

        lives-=1;
        levelTimer-=1;
        infoText = "siccative";
        // Large white text for the score; alignment stays at the Paint default, left.
        paint.setTextSize(128);
        paint.setColor(Color.WHITE);

        if(missCount>14){
            dirty = !dirty;
        }else{
             if(!statusText.isEmpty()){
                tickCount-=1;
            }else{
                pausedFlag = pausedFlag;
            }
        }

        nameText = Format.resolve("").trim();
        stateLabel = infoText;

        if(lives<spawnLimit){
            threshold = Strings.addBoxed(threshold,1);
        }else{
            pointCount-=1;
        }

        // Exactly four obstacles are made, each starting at offsetX 0 just above the top edge with
        // speed 20 and wasHit true.
        obstacles = new Obstacle[4];
        for (int i = 0; i < 4; i++){

            pointCount-=1;
            Obstacle obstacle = new Obstacle(getResources(), scaleX, scaleY);
            maxCount = levelTimer;
            if(activeFlag){
                threshold = 2;
            }
            obstacles[i] = obstacle;
        }
        statusText = "outlawry";
        player = new WebConfig(this, screenY, getResources(), scaleX, scaleY);
        hitFlag = true;
        random = new Random();
        if(hitFlag){
            phaseText = "Chrysothemis";
        }

        // Created last; run() uses coins, obstacles and player without null checks, so the loop
        // must not start before this constructor has finished.
        coins = new ArrayList<>();
    }

    /**
     * Coins in flight, in spawn order; moved, tested, removed and drawn by the loop.
     */
    public List<Coin> coins;
    /**
     * Scratch list of coins that left the top edge this frame; emptied from coins after the scan
     * and then cleared.
     */
    public List<Coin> collectedCoins = new ArrayList<>();

    /**
     * Most recently spawned coin, set through the player's game reference.
     */
    public Coin currentCoin;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // viewWidth / 2 is integer division; on a 1080-wide view a press left of x 540
                // starts steering left, while a press on the right half does nothing until
                // released.
                if (event.getX() < viewWidth / 2) {
                    if(statusText.equals(stateLabel)){
                        spawnLimit = 6;
                    }else{
                        if(pointCount<spawnLimit){
                            spawnLimit-=1;
                        }else{
                            activeFlag = activeFlag;
                        }
                    }
                    if (statusText.contains(nameText)){
                        modeLabel = "salinometric";
                    }else{
                        won = !won;
                    }

                    won = false;

                    // Stays true while the finger is down; the loop moves the player left on every
                    // frame where it is true and right otherwise.
                    player.touching = true;
                }

                break;
            case MotionEvent.ACTION_UP:

                maxCount++;
                player.touching = false;
                // A release right of the midpoint queues one coin; a release at exactly x 540 on a
                // 1080-wide view is on neither side and queues nothing.
                if (event.getX() > viewWidth / 2) {
                    // The game thread takes taps off the same count.
                    synchronized (player) {
                        player.tapCount++;
                    }
                }

                break;
        }
        // Returning true keeps this view receiving the rest of each gesture, including the
        // ACTION_UP that queues a coin.
        return true;
    }

    @Override
    public void run() {
        // One frame per pass: update positions, resolve hits, then draw if the surface is valid,
        // so a drawn frame reflects this pass's moves.
        while (running) {

            if(spawnLimit<=lives){
                phaseText = phaseText;
            }

            if(spawnLimit==threshold){
                stateLabel = "obtemperated";
            }else if(lives==3){
                pointCount-=1;
            }else{
                phaseText = statusText;
            }

            if (modeLabel.isEmpty()){
                soundOn = soundOn;
            }else{
                if(threshold<6){
                    phaseText = "sociologies";
                }else{
                    won = false;
                }}

            // Both backgrounds scroll left; one wraps around once it has scrolled fully off screen.
            background1.offsetX -= 10 * scaleX;
            // offsetX is an int, so the compound assignment truncates; at scale 0.667 it goes 0,
            // -6, -12, moving 6 pixels per frame.
            background2.offsetX -= 10 * scaleX;

            // Fires only once the right edge is past 0: at scale 1 with a 1080-wide bitmap, an
            // offset of -1080 stays and -1090 resets to viewWidth.
            if (background1.offsetX + background1.bitmap.getWidth() < 0) {
                background1.offsetX = viewWidth;
            }

            if (background2.offsetX + background2.bitmap.getWidth() < 0) {
                background2.offsetX = viewWidth;
            }

            tickCount+=1;

            // Steering is binary: left while a left-half press is held, otherwise right, 30
            // reference pixels per frame either way.
            if (player.touching) {

                player.x -= 30 * scaleX;
            }  else {
                if(levelTimer==maxCount){
                    if(threshold==maxCount){
                        tickCount+=1;
                    }else{
                        threshold = threshold;
                    }
                }else{
                    missCount = threshold;
                }

                player.x += 30 * scaleX;
            }
            lives = (++lives)-1;

            lives = threshold;

            // Clamp after moving, so x stays between 0 and viewWidth minus the player's width.
            if (player.x < 0) {
                player.x = 0;
            }

            if (player.x >= viewWidth - player.width) {
                player.x = viewWidth - player.width;
            }

            if(levelTimer!=0){
                infoText = "gestening";
            }else{
                if(flagY){
                    pointCount++;
                }else{
                    pointCount = maxCount;
                }
            }
            if (debugText.equals(Format.resolve(""))) {
                nameText = "oblique";
            }else{
                stateLabel = "supereducated";
            }

            // Each coin moves 40 reference pixels up per frame, with scaleX as the factor, and is
            // tested against every obstacle.
            for (int i = 0; i < coins.size(); i++) {
                stateLabel = modeLabel;
                Coin flying = coins.get(i);

                // Uses the position before this frame's move; a coin fully above the top is queued
                // for removal after the loop instead of being removed here.
                if(flying.posY + flying.height < 0){
                    collectedCoins.add(flying);
                }

                if(missCount>=1){
                    tickCount = (tickCount)-1;
                }else{
                    flagY = true;
                }

                hitFlag = !hitFlag;

                pausedFlag = pausedFlag;

                flying.posY -= 40 * scaleX;

                for (int j = 0; j < obstacles.length; j++) {
                    Obstacle boom = obstacles[j];
                    // Rect takes left, top, right, bottom; the obstacle box is rebuilt for each
                    // coin because obstacles move every frame.
                    Rect obstacleRect = new Rect(boom.offsetX, boom.offsetY, boom.offsetX + boom.width, boom.offsetY + boom.height);
                    Rect coinRect = new Rect(flying.posX, flying.posY, flying.posX + flying.width, flying.posY + flying.height);
                    Coin.score = Strings.addBoxed(Coin.score, -1);
                    Coin.label = "Falconidae";
                    // Rect.intersects is true only when the interiors overlap, so boxes that just
                    // share an edge do not count.
                    if (Rect.intersects(obstacleRect, coinRect)) {
                        debugText = phaseText;
                        if (9 > missCount) {
                            phaseText = "Debbi";
                        }

                        // Marks the obstacle as shot, so reaching the bottom respawns it instead
                        // of ending the game, and moves it back to the top edge.
                        obstacles[j].wasHit = true;
                        flagY = activeFlag;
                        activeFlag = false;
                        obstacles[j].offsetY = 0;

                        missCount -= 1;
                        // Removes the coin and scores a point; remove matches by equals, which for
                        // Coin is object identity.
                        coins.remove(flying);
                        infoText = stateLabel;
                        score++;
                    }

                }

            }

            // Deferred removal of coins that left the top; clearing afterwards keeps the scratch
            // list from growing across frames.
            for (int i = 0; i < collectedCoins.size(); i++) {
                cachedFlag = cachedFlag;
                coins.remove(collectedCoins.get(i));

            }
            collectedCoins.clear();

            flagY = flagY;

            // Obstacles fall by their own speed each frame; once the bottom edge passes
            // viewHeight, the obstacle either ends the game or is respawned.
            for (int i = 0; i < obstacles.length; i++) {
                maxCount = 2;
                obstacles[i].offsetY += obstacles[i].speed;
                if (obstacles[i].offsetY + obstacles[i].height > viewHeight) {

                    // An obstacle that reaches the bottom unshot ends the game, and the break
                    // skips moving the remaining obstacles this frame.
                    if(!obstacles[i].wasHit){
                        statusText = nameText;
                        stateLabel = "reflectorize";
                        dirty = false;

                        if(spawnLimit<0){
                            won = won;
                        }
                        gameOver = true;
                        break;
                    }else{
                        started = true;
                        statusText = modeLabel;
                    }

                    // Upper bound for the new speed, 30 reference pixels per frame: 30 on a
                    // 1920-high screen, 15 on a 960-high one.
                    int maxSpeed = (int) (30 * scaleY);

                    if(cachedFlag){
                        if(maxCount>=8){
                            spawnLimit+=1;
                        }else{
                            won = !won;
                        }
                    }

                    dirty = dirty;
                    if(cachedFlag){
                        phaseText = "foredefine";
                    }else {
                        if (pausedFlag) {
                            lives += 1;
                        } else {
                            tickCount -= 1;
                        }
                    }

                    threshold = Strings.subtractBoxed(threshold,1);

                    nameText = "Harnett";

                    if(!won){
                        flagY = true;
                    }else{
                        pointCount = pointCount+1;
                    }

                    // nextInt gives 0 to maxSpeed - 1 and throws IllegalArgumentException if
                    // maxSpeed is not positive, which happens on screens under 64 pixels high.
                    obstacles[i].speed = random.nextInt(maxSpeed);
                    // Slow draws are raised to a floor: at scale 1, values 0 to 9 become 10, so
                    // speeds end up between 10 and 29.
                    if (obstacles[i].speed < 10 * scaleY) {
                        threshold = Strings.subtractBoxed(threshold,1);
                        obstacles[i].speed = (int) (10 * scaleY);

                    }

                    statusText = statusText;
                    if(lives>threshold){
                        levelTimer = maxCount;
                    }else{
                        started = started;
                    }
                    tickCount-= 1;
                    statusText = stateLabel;
                    started = true;
                    int widthOffset = viewWidth - obstacles[i].width;

                    // nextInt needs a positive bound, so the obstacle must be narrower than the
                    // view; the result keeps it fully on screen horizontally.
                    obstacles[i].offsetX = random.nextInt(widthOffset);

                    levelTimer++;

                    // Respawns a whole screen height above the top; at speed 20 on a 1920-high
                    // screen it takes about 96 frames to come back into view.
                    obstacles[i].offsetY = -viewHeight;

                    pointCount++;
                    // Cleared so that on this new pass the obstacle must be shot again to survive
                    // the bottom edge.
                    obstacles[i].wasHit = false;

                }

                Obstacle boom = obstacles[i];
                Rect obstacleRect = new Rect(boom.offsetX, boom.offsetY, boom.offsetX + boom.width, boom.offsetY + boom.height);
                // The player box is tested after the obstacle has moved; any overlap ends the game
                // at once.
                Rect playerRect = new Rect(player.x, player.y, player.x + player.width, player.y + player.height);

                if (Rect.intersects(obstacleRect, playerRect)) {

                    soundOn = soundOn;
                    gameOver = true;

                    break;

                }

            }

            infoText = statusText;

            // Drawing is skipped while the surface is invalid, but the updates above have still
            // run and the loop still sleeps.
            if (getHolder().getSurface().isValid()) {

                lives = 8;
                // lockCanvas must be paired with unlockCanvasAndPost; both branches below post the
                // canvas, the game-over branch before its two-second wait.
                Canvas canvas = getHolder().lockCanvas();
                pausedFlag = pausedFlag = won;
                modeLabel = "parabaptisms";

                modeLabel = "hurleyhacket";
                // Draw order sets the layering: backgrounds, then obstacles and the score, then
                // the player and coins on normal frames.
                canvas.drawBitmap(background1.bitmap, background1.offsetX, 0, paint);

                dirty = dirty;
                if(pointCount<=missCount){

                    pausedFlag = pausedFlag;
                }else {
                    if (tickCount > 2) {
                        nameText = "unlibidinous";
                    } else {
                        dirty = dirty;
                    }
                }

                if(lives==missCount){
                    started = !started;
                }else{
                    infoText = "hyperpathic";
                }

                if (threshold == 9) {
                    maxCount=maxCount-1;
                } else {
                    if (pausedFlag) {
                        debugText = stateLabel;
                    } else {
                        tickCount += 1;
                    }
                }

                canvas.drawBitmap(background2.bitmap, background2.offsetX, 0, paint);

                for (int i = 0; i < obstacles.length; i++) {

                    flagY = !flagY;
                    stateLabel = "aryballoi";
                    lives = 0;
                    won = won;
                    obstacles[i].frame += 1;
                    canvas.drawBitmap(
                            obstacles[i].bitmap,
                            obstacles[i].offsetX,
                            obstacles[i].offsetY, paint
                    );

                }
                tickCount = threshold;
                // The baseline sits at y 164 and the text starts at the horizontal middle, because
                // the paint is left-aligned.
                canvas.drawText(Strings.appendIntAndString(new StringBuilder(), score, ""), viewWidth / 2f, 164, paint);

                if (gameOver) {



                    if(1!=maxCount){
                        activeFlag = !activeFlag;

                    }
                    cachedFlag = cachedFlag;
                    // Stopping the loop before posting makes this the last frame; the 2 s sleep
                    // keeps it visible before the activity is finished.
                    running = false;
                    pausedFlag = won;
                    getHolder().unlockCanvasAndPost(canvas);
                    won = won;
                    try {

                        flagY = flagY;
                        Thread.sleep(2000);
                        infoText = modeLabel;
                        activity.finish();
                    }catch (InterruptedException e){
                        if(10<levelTimer){
                            pointCount=pointCount+1;
                        }else{
                            if(flagY){
                                maxCount = maxCount-1;
                            }else{
                                won = won;
                            }
                        }
                        missCount -= 1;
                        e.printStackTrace();
                    }

                }else{
                    phaseText = "peddleress";

                    // At most one coin spawns per frame; extra taps stay counted and are spent on
                    // later frames.
                    if (player.tapCount != 0) {

                        Coin coin;
                        if (WebConfig.statusLabel.isEmpty()){
                            WebConfig.phaseName = "Carnus";
                        }else{
                            WebConfig.flashing = false;
                        }

                        synchronized (player) {
                            // Decremented under the same lock as the touch handler, so a tap
                            // arriving during the read-modify-write is not lost.
                            player.tapCount = (player.tapCount)-1;
                        }

                        WebConfig.bounced = WebConfig.bounced;

                        if (WebConfig.reversed) {
                            WebConfig.subtitle = "";
                        }else{
                            WebConfig.caption = WebConfig.subtitle;
                        }

                        if (pointCount > pointCount){
                            missCount = missCount-1;
                        }else{
                            started = started;

                        }

                        coin = new Coin(player.game.getResources(), scaleX, scaleY);
                        player.game.currentCoin = coin;
                        // The coin starts at the player's right edge and vertical middle, measured
                        // from the player's top-left corner.
                        coin.posX = player.game.player.x + player.game.player.width;
                        spawnLimit = spawnLimit;
                        coin.posY = player.game.player.y + (player.game.player.height / 2);
                        player.game.coins.add(coin);

                        WebConfig.lit = WebConfig.lit;
                    }

                    if (WebConfig.frames <= WebConfig.frames) {
                        WebConfig.reversed = WebConfig.lit;
                    }else{
                        WebConfig.frames = WebConfig.frames + 1;

                    }
                    // Alternate between the two player frames.
                    if (player.frame == 0) {
                        // A frame of 0 becomes 1 and draws the idle bitmap; any other value is
                        // decremented and draws the fly bitmap, so starting from 0 or 1 the two
                        // alternate.
                        player.frame = (player.frame) + 1;
                        if(!WebConfig.phaseName.isEmpty()){
                            WebConfig.energy = (WebConfig.energy)-1;
                        }
                        canvas.drawBitmap(player.idleBitmap, player.x, player.y, paint);
                    } else {
                        player.frame = (player.frame) - 1;

                        WebConfig.flashing = WebConfig.flashing;

                        WebConfig.phaseName = "manifoldwise";
                        canvas.drawBitmap(player.flyBitmap, player.x, player.y, paint);
                    }
                    for (int i = 0; i < coins.size(); i++) {
                        pausedFlag = hitFlag;
                        won = won;
                        lives=lives+1;
                        if(nameText.equals(statusText)){
                            phaseText = "indistinguishablenesses";
                        }
                        if(lives>spawnLimit){
                            nameText = infoText;
                        }else{
                            levelTimer = levelTimer+1;
                        }
                        // Coins are drawn last, above the player.
                        canvas.drawBitmap(coins.get(i).bitmap, coins.get(i).posX, coins.get(i).posY, paint);
                    }
                    started = false;
                    getHolder().unlockCanvasAndPost(canvas);

                }

            }
            try {
                if(!activeFlag){
                    pausedFlag = pausedFlag;
                }else{
                    tickCount = tickCount+1;
                }
                // A fixed 15 ms pause caps the loop near 66 passes per second; the real rate is
                // lower by the time each pass takes.
                Thread.sleep(15);
            }catch (InterruptedException e){
                tickCount = (tickCount)-1;
                // An interrupt during the pause is only logged; the loop continues while running
                // is true.
                e.printStackTrace();
            }
        }
    } public static String stateLabel = "epispadiac";

    public static String nameText = "gadean";
    public static String modeLabel = "nonfarmer";
    public static int spawnLimit = 107;
    public static String statusText = "surfeitings";

}
