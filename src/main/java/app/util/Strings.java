/*
 * Collects small static helpers for concatenation, boxed-integer arithmetic and verbose logging;
 * the game classes use addBoxed and subtractBoxed on their Integer counters and appendIntAndString
 * to turn the score into drawable text.
 */
package app.util;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

public class Strings {

    /**
     * Maps value linearly: with value 5, start 2, factor 3 and offset 1 the result is 3 * 3 + 1 =
     * 10.
     */
    public static float lerp(float value, float start, float factor, float offset) {
        return factor * (value - start) + offset;
    }

    /**
     * Unboxes value, so a null argument throws NullPointerException; the sum wraps on int overflow
     * before it is boxed again.
     */
    public static Integer addBoxed(Integer value, int amount) {
        return value.intValue() + amount;
    }

    public static StringBuilder startBuilder(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder buildPair(String s, String s1) {
        return new StringBuilder().append(s).append(s1);
    }

    public static void logFragment(String prefix, Fragment fragment, String tag) {
        Log.v(tag, prefix + fragment);
    }

    public static Integer subtractBoxed(Integer value, int amount) {
        return value.intValue() - amount;
    }

    /**
     * Appends to the caller's builder, so any earlier contents stay in front of the returned
     * string.
     */
    public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
        builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return builder.toString();
    }

    public static String concatWithInt(String s, int i) {
        return s + i;
    }

    public static String concatWithFragment(String s, Fragment fragment, String s1) {
        return s + fragment + s1;
    }

    public static String joinPair(String s, String s1) {
        return s + s1;
    }

    public static String joinTriple(String s, String s1, String s2) {
        return s + s1 + s2;
    }

    /**
     * GameView passes an empty builder, the score and an empty string, so a score of 7 becomes
     * "7".
     */
    public static String appendIntAndString(StringBuilder builder, int i, String s) {
        builder.append(i);
        builder.append(s);
        return builder.toString();
    }

    public static String appendTwoStrings(StringBuilder builder, String s, String s1) {
        builder.append(s);
        builder.append(s1);
        return builder.toString();
    }
}
