/*
 * Immutable holder of a start and an end value; no order between them is checked.
 */
package app.timing;

public class TimeSpan {
    public final long start;
    public final long end;

    public TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
