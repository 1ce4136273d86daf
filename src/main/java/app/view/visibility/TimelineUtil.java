package app.view.visibility;

import java.util.ArrayList;

/**
 * Carries a state timeline over into the next record.
 */
public final class TimelineUtil {

    private TimelineUtil() {
    }

    /**
     * Returns a new list holding only the current state (the last item), stamped with the start of
     * the new record; an empty timeline stays empty.
     */
    public static <T extends TrackedItem> ArrayList<T> trimToStart(ArrayList<T> items, long recordStart) {
        ArrayList<T> trimmed = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            T current = items.get(items.size() - 1);
            // Stamps the item in place: the same object, still in the old list, now carries
            // recordStart.
            current.setTime(recordStart);
            trimmed.add(current);
        }
        return trimmed;
    }
}
