package app.session.gesture;

/**
 * A point with float coordinates.
 */
public final class FloatPointData {
    /**
     * Both coordinates are final, so a point never changes.
     */
    public final float x;
    public final float y;

    public FloatPointData(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
