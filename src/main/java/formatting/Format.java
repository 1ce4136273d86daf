package formatting;

/**
 * The string-hiding calls of the game. Each returns a plain value and recovers no text.
 */
public class Format {

    /**
     * Returns its argument unchanged.
     */
    public static String resolve(String s) {
        return s;
    }

    public static String fromInt(int i) {
        return "";
    }

    public static String between(int start, int end) {
        return "";
    }
}
