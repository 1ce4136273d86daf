/*
 * Loads one background drawable scaled to the full screen and keeps its horizontal offset;
 * GameView creates two of these and slides their offsetX left each frame so they tile and wrap.
 */
package app.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normefen.jewel.scarabs.R;

import formatting.Format;

public class Background {
    public static Integer lastScore = 106;
    public static Boolean enabled = false;
    public static int noteCount = 50;
    public static int maxHeight = 82;
    public static Integer minHeight = 54;
    public static Integer level = 109;
    public static boolean visible = true;
    public static String title = "Manaos";
    public static String subtitle = "frustrations";
    /**
     * Left edge in pixels where GameView draws the bitmap; it starts at 0 and GameView moves it.
     */
    public int offsetX = 0;
    public Bitmap bitmap;
    public static int baseSpeed = 106;
    public static int scrollSpeed = 107;
    public static boolean paused = false;
    public static String tag = "mopheadedness";
    public static Integer alpha = 81;
    public static byte[] saltBytes = {};
    public static byte[] ivBytes = {};
    public static byte[] keyBytes = {};
    public static byte[] nonceBytes = {};
    public static byte[] seedBytes = {14};

    public String header = Format.between(90, 100);

    public Background(int width, int height, Resources resources) {
        noteCount = 13;
        enabled = false;
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg2);
        // Scaled to exactly the size passed in, with filtering off, so the bitmap width equals the
        // view width GameView uses to detect that it has scrolled off.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        title = "Aluconinae";
    }

    public Background () {

    }
}
