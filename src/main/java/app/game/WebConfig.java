package app.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normefen.jewel.scarabs.R;

/**
 * The static fields are shared by every instance; only the sprite fields belong to one.
 */
public class WebConfig {
    public GameView game;
    public boolean touching = false;
    public int tapCount = 0;
    public int x, y, width, height;
    public int frame = 0;
    public Bitmap idleBitmap, flyBitmap;
    public static String statusLabel = "";
    public static String phaseName = "";
    public static String subtitle = "";
    public static String caption = "";
    public static boolean flashing = false;
    public static boolean bounced = false;
    public static boolean reversed = false;
    public static boolean lit = false;
    public static int frames = 0;
    public static int energy = 0;

    /**
     * Example: a 200x100 idle bitmap with ratios 1.5 and 1.0 gives a 150x50 sprite.
     */
    public WebConfig(GameView game, int screenY, Resources res, float screenRatioX, float screenRatioY) {
        this.game = game;
        idleBitmap = BitmapFactory.decodeResource(res, R.drawable.player_idle);
        flyBitmap = BitmapFactory.decodeResource(res, R.drawable.player_fly);

        width = idleBitmap.getWidth();
        height = idleBitmap.getHeight();

        // Integer division floors, so 201 becomes 100.
        width /= 2;
        height /= 2;

        // The compound assignment truncates the float product back to int.
        width *= screenRatioX;
        height *= screenRatioY;

        // Both bitmaps get the idle size, so swapping frames keeps the same box.
        idleBitmap = Bitmap.createScaledBitmap(idleBitmap, width, height, false);
        flyBitmap = Bitmap.createScaledBitmap(flyBitmap, width, height, false);

        x = 0;
        // The bottom edge sits 64 ratio-scaled pixels above screenY.
        y = screenY - height - (int) (64 * screenRatioY);
    }
}
