/*
 * Holds TimeInfo, an immutable value pairing a total duration with the part of it spent in the
 * foreground. It has field-based equality and hashing and a readable toString.
 */
package app.activity.tracking;

public final class TimeInfoHolder {
	public static final class TimeInfo {

		public final long durationTotal;
		public final long durationInForeground;

		public TimeInfo(long durationTotal, long durationInForeground) {
			this.durationTotal = durationTotal;
			this.durationInForeground = durationInForeground;
		}

		@Override
		public boolean equals(Object obj) {
			if (this != obj) {
				if (obj instanceof TimeInfo) {
					TimeInfo timeInfo = (TimeInfo) obj;
					if (durationTotal == timeInfo.durationTotal && durationInForeground == timeInfo.durationInForeground) {
						return true;
					}
				}
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Folds both fields with the multiplier 31, so values equal under equals always give
			// the same hash.
			return (Long.valueOf(durationTotal).hashCode() * 31) + Long.valueOf(durationInForeground).hashCode();
		}

		@Override
		public String toString() {
			// Renders as TimeInfo(durationTotal=…, durationInForeground=…).
			StringBuilder builder = new StringBuilder("TimeInfo(durationTotal=");
			builder.append(durationTotal);
			builder.append(", durationInForeground=");
			builder.append(durationInForeground);
			builder.append(")");
			return builder.toString();
		}
	}
}
