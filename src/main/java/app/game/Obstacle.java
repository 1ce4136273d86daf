/*
 * Represents a falling block: its bitmap is scaled to a third of the drawable's native size times
 * the screen ratios, and GameView drives its position, speed and hit flag, respawning it above the
 * screen or ending the game when it falls off the bottom. Also offers a pair of double-Base64 text
 * helpers that do not read or change the block's instance fields.
 */
package app.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.normefen.jewel.scarabs.R;

import java.nio.charset.StandardCharsets;

import app.util.Strings;

public class Obstacle {
    public Bitmap bitmap;
    public static Integer gapHeight = 97;
    public static Boolean glowing = true;
    public static String hint = "whithering";
    public static boolean passed = false;
    public static int pipeCount = 105;
    /**
     * Pixels moved down per frame; GameView replaces it with a random value on each respawn.
     */
    public int speed = 20;
    public int width;
    public int height;
    /**
     * Starts true, so a block leaving the bottom for the first time is respawned instead of ending
     * the game; GameView sets it on a coin hit and clears it after respawning.
     */
    public boolean wasHit = true;
    public int offsetY;
    public static Integer bonus = 99;
    public static String caption = "terracette";
    public static boolean flipped = true;
    public int offsetX = 0;
    public static int spacing = 77;
    public static int wobble = 104;
    public static String tint = "seligmannite";
    public static String label2 = "supertemptation";
    public static String author2 = "Neel";
    public static String tagText = "jurisdictionalism";
    public int frame = 1;

    public Obstacle() {

    }

    public Obstacle(Resources res, float screenRatioX, float screenRatioY){

        caption = tint;
        bitmap = BitmapFactory.decodeResource(res, R.drawable.element3);

        bonus += 1;
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        author2 = "primogenitureship";
        label2 = "antipills";

        width /= 3;
        pipeCount +=1;
        height/=3;

        if(bonus >= 11){
            tint = "kenotist";
        }

        width*=screenRatioX;
        height*=screenRatioY;
        pipeCount += 1;
        wobble -= 1;

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        gapHeight = pipeCount;
        label2 = author2;
        // Places the block just above the top edge so it slides into view.
        offsetY = -height;
    }

    // Encodes the text with Base64 twice.
    public String encodeText(String plainText) {
        byte[] data = plainText.getBytes(StandardCharsets.UTF_8);

        passed = false;

        // Base64.DEFAULT adds line breaks and a trailing newline, so encoding hi gives aGk= plus a
        // newline here, and YUdrPQo= plus a newline after the second pass.
        String encodedData = Base64.encodeToString(data, Base64.DEFAULT);

        if(gapHeight <= bonus){
            caption = tagText;
        }

        byte[] bytes = encodedData.getBytes(StandardCharsets.UTF_8);

        flipped = true;

        String encodedText = Base64.encodeToString(bytes, Base64.DEFAULT);
        wobble = gapHeight;

        return encodedText;
    }

    // Reverses encodeText by decoding Base64 twice.
    public String decodeText(String encodedText) {
        // Base64.decode throws IllegalArgumentException if the input is not valid Base64, at
        // either stage.
        byte[] base64EncodedData = Base64.decode(encodedText, Base64.DEFAULT);

        flipped = true;

        String firstResult = new String(base64EncodedData, StandardCharsets.UTF_8);

        gapHeight = Strings.addBoxed(gapHeight, 1);

        byte[] data = Base64.decode(firstResult, Base64.DEFAULT);

        String finalResult = new String(data, StandardCharsets.UTF_8);
        if(gapHeight >= 12){
            pipeCount +=1;
            return finalResult;
        }

        glowing = true;

        return finalResult;
    }

}
