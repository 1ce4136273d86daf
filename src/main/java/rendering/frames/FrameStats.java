/*
 * Holds a summary of rendering performance and formats it as a multi-line report. The summary
 * covers frame and janky-frame counts, the janky share and average per-stage durations. Equality
 * and hashing cover every field and compare floats with Float.compare.
 */
package rendering.frames;

public final class FrameStats {

	public final int frameCount;
	public final int jankyFrameCount;
	/**
	 * A percentage, printed with two decimals and a % sign, so 12.5 prints as 12.50%.
	 */
	public final float jankPercent;
	/**
	 * The averages are printed with " ms". Unlike the counts, they are not final and can be
	 * changed after construction.
	 */
	public float averageRenderDuration;
	public float averageLayoutMeasureDuration;
	public float averageDrawDuration;
	public float averageGpuCommandsDuration;
	public float averageAnimationDuration;

	public FrameStats(int frameCount, int jankyFrameCount, float jankPercent, float averageRenderDuration, float averageLayoutMeasureDuration, float averageDrawDuration, float averageGpuCommandsDuration, float averageAnimationDuration) {
		this.frameCount = frameCount;
		this.jankyFrameCount = jankyFrameCount;

		this.jankPercent = jankPercent;
		this.averageRenderDuration = averageRenderDuration;
		this.averageLayoutMeasureDuration = averageLayoutMeasureDuration;
		this.averageDrawDuration = averageDrawDuration;
		this.averageGpuCommandsDuration = averageGpuCommandsDuration;
		this.averageAnimationDuration = averageAnimationDuration;
	}

	@Override
	public String toString() {
		// Every line ends with a newline, including the last. Numbers use String.format's default
		// locale, so the decimal mark can be a comma. Example start: "frames rendered: 10", then
		// "janky frames: 2 (20.00% of all frames)".
		StringBuilder builder = new StringBuilder("frames rendered: ");
		builder.append(frameCount);
		builder.append('\n');
		builder.append("janky frames: ");
		builder.append(jankyFrameCount);
		builder.append(" (");
		builder.append(String.format("%.2f", jankPercent));
		builder.append("% of all frames)\n");

		builder.append("average render duration: ");
		builder.append(String.format("%.2f", averageRenderDuration));
		builder.append(" ms\n");

		builder.append("average layout measure duration: ");
		builder.append(String.format("%.2f", averageLayoutMeasureDuration));
		builder.append(" ms\n");

		builder.append("average draw duration: ");
		builder.append(String.format("%.2f", averageDrawDuration));
		builder.append(" ms\n");

		builder.append("average GPU commands duration: ");
		builder.append(String.format("%.2f", averageGpuCommandsDuration));
		builder.append(" ms\n");

		builder.append("average animation duration: ");
		builder.append(String.format("%.2f", averageAnimationDuration));
		builder.append(" ms\n");

		return builder.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof FrameStats) {
				FrameStats frameStats = (FrameStats) obj;
				// Float.compare treats NaN as equal to itself and 0.0 as different from -0.0,
				// unlike ==, which keeps equals consistent with Float.hashCode.
				if (frameCount == frameStats.frameCount && jankyFrameCount == frameStats.jankyFrameCount && Float.compare(jankPercent, frameStats.jankPercent) == 0 && Float.compare(averageRenderDuration, frameStats.averageRenderDuration) == 0 && Float.compare(averageLayoutMeasureDuration, frameStats.averageLayoutMeasureDuration) == 0 && Float.compare(averageDrawDuration, frameStats.averageDrawDuration) == 0 && Float.compare(averageGpuCommandsDuration, frameStats.averageGpuCommandsDuration) == 0 && Float.compare(averageAnimationDuration, frameStats.averageAnimationDuration) == 0) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds each field's hash in declaration order with the multiplier 31, so objects equal
		// under equals always hash the same.
		return (((((((((((((Integer.valueOf(frameCount).hashCode() * 31) + Integer.valueOf(jankyFrameCount).hashCode()) * 31) + Float.valueOf(jankPercent).hashCode()) * 31) + Float.valueOf(averageRenderDuration).hashCode()) * 31) + Float.valueOf(averageLayoutMeasureDuration).hashCode()) * 31) + Float.valueOf(averageDrawDuration).hashCode()) * 31) + Float.valueOf(averageGpuCommandsDuration).hashCode()) * 31) + Float.valueOf(averageAnimationDuration).hashCode();
	}
}
