package app.view.visibility;

/**
 * Width and height in pixels, here the area covered by all view roots together.
 */
public final class Size {

    public final int width;

    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Size)) {
            return false;
        }
        Size that = (Size) other;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal sizes hash alike. Example: 1080x1920 gives 1080*31+1920 =
        // 35400.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "Size(width=" + width + ", height=" + height + ")";
    }
}
