package app.view.visibility;

import java.util.List;

/**
 * An item of a state timeline (connection, orientation, keyboard, mode): a new item is a change of
 * state, told apart by its key.
 */
public abstract class TrackedItem {

    /**
     * The state this item stands for; two items with the same key describe the same state.
     */
    public abstract Object getKey();

    /**
     * Sets the time this item is stamped with.
     */
    public abstract void setTime(long time);

    /**
     * Adds the item unless the timeline's last item already holds the same state.
     */
    public static <T extends TrackedItem> void addUnique(List<T> items, T item) {
        // Only the last item is compared, so an earlier state can be added again after a change.
        // getKey must not return null.
        if (!items.isEmpty() && items.get(items.size() - 1).getKey().equals(item.getKey())) {
            return;
        }
        items.add(item);
    }
}
