/*
 * Holds one projectile sprite: a bitmap scaled to a quarter of the drawable's native size times
 * the screen ratios, plus its position and size. GameView places each new coin at the player's
 * right edge, moves it upward every frame, and drops it once it leaves the top or hits an
 * obstacle.
 */
package app.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normefen.jewel.scarabs.R;

import app.util.Strings;

import formatting.Format;

public class Coin {
    /**
     * Top-left corner and scaled size in pixels; GameView sets posX and posY after construction
     * and builds the collision rectangle from all four.
     */
    public int posX, posY, width, height;
    public Bitmap bitmap;
    public static int spawnDelay = 115;
    public static boolean collected = false;
    public static Boolean visibleFlag = false;
    public static String cachedKey = "chlorhexidine";
    public static int respawnCount = 78;
    public static Boolean shownFlag = false;
    public static boolean bouncing = false;
    public static int startX = 88;
    public static String label = "fervidnesses";
    public static String mode = "Diodontidae";
    public static Boolean flagged = true;
    public static String tagText = "molehillish";
    public static int rate = 89;
    public static Integer score = 53;
    public static Integer maxScore = 114;
    public static int capacity = 52;
    public String encodedId = Format.fromInt(88);
    public String hintText = Format.fromInt(54);

    public Coin(Resources res, float screenRatioX, float screenRatioY) {
        bitmap = BitmapFactory.decodeResource(res, R.drawable.element7);
        rate = startX;
        width = bitmap.getWidth();
        cachedKey = tagText = label.toLowerCase();
        height = bitmap.getHeight();
        respawnCount -= 1;
        if (rate <= score) {
            flagged = ready;
        }else{
            mode = "Falconidae".intern();
        }

        // Integer division comes first: a 202-pixel-wide drawable gives 50 here, and with a screen
        // ratio of 0.5 the multiplication below yields 25.
        width/=4;
        startX = 6;
        height/=4;

        activeFlag = !activeFlag;
        // The compound assignment multiplies as float and casts back to int, so fractions are
        // truncated, not rounded.
        width *= screenRatioX;
        ready = ready;
        height *= screenRatioY;
        if(9<=limit){
            limit = Strings.addBoxed(limit, 0);
        }else{
            mode = "dextrocardiacs";
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    public static Boolean activeFlag = true;
    public static Integer limit = 98;
    public static boolean ready = true;
    public static int phase = 54;
    public static byte[] spareBytes = {};
    public static byte[] extraBytes = {};
    public static byte[] paddingBytes = {};
    public static boolean grounded = true;

    public Coin(){
    }

}
