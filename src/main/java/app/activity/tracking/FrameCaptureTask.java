/*
 * Decides on each run whether to capture a video frame, using state held in VideoCaptureHandler.
 * It collects the current view roots and marks which of them to draw: either all of them, or those
 * picked by the adaptive frame-rate check from each root's window. It captures only if some root
 * is marked or the batch counter is still positive. After a long idle it sets the batch counter to
 * 1 so the next run captures, and any exception is logged instead of thrown.
 */
package app.activity.tracking;

import android.view.View;
import android.view.Window;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.overlay.render.NativeScreenshotHandler;
import app.overlay.render.ViewCapturer;
import app.overlay.ErrorLogger;
import app.overlay.Logger;
import app.overlay.ViewHelper;

public final class FrameCaptureTask implements Runnable {

	public final VideoCaptureHandler state;

	public FrameCaptureTask(VideoCaptureHandler videoCaptureHandler) {
		state = videoCaptureHandler;
	}

	@Override
	public final void run() {
		// Does nothing while capture is stopped.
		if (state.captureRunning.get()) {
			try {
				List<NativeScreenshotHandler.ViewRoot> viewRoots = ((NativeScreenshotHandler) state.nativeScreenshotHandler.getValue()).getViewRoots(state.getSessionHandler().getRotation());

				boolean[] captureWindows;
				// With adaptive frame rate, each root's window is added in root order, and null
				// when none is found, so the list lines up with viewRoots by index for the
				// handler's choice.
				if (VideoCaptureHandler.isAdaptiveFrameRateEnabled(state)) {
					ArrayList rootWindows = new ArrayList();
					Iterator<NativeScreenshotHandler.ViewRoot> iterator = viewRoots.iterator();
					while (iterator.hasNext()) {
						View view = iterator.next().view;
						Window window = ViewHelper.getWindow(view);
						if (window != null) {
							rootWindows.add(window);
						} else {
							rootWindows.add(null);
						}
					}
					captureWindows = VideoCaptureHandler.getRootViewsToDraw(state, rootWindows);
				} else {
					// Otherwise every root is marked for drawing, so any non-empty root list makes
					// this run capture.
					ArrayList<Boolean> rootViewWindows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(viewRoots, 10));
					for (NativeScreenshotHandler.ViewRoot viewRoot : viewRoots) {
						rootViewWindows.add(true);
					}
					captureWindows = CollectionsKt.toBooleanArray(rootViewWindows);
				}

				boolean rootsChanged = false;
				for (boolean rootChanged : captureWindows) {
					if (rootChanged) {
						rootsChanged = true;
						break;
					}
				}

				// A positive batch counter forces a capture even when no root is marked, and each
				// capture decrements it, so a counter set to 1 yields exactly one more frame.
				if (rootsChanged || state.batchCounter.get() > 0) {
					Logger.debug(LogAspect.VIDEO_CAPTURE, "VIDEO_FRAME", "Should capture new frame.");
					// If a capture is already in progress the frame is skipped, but the method
					// still returns here and does not reach the idle check.
					if (!ViewCapturer.capturing.get()) {
						VideoCaptureHandler.captureFrameAndStoreIt(state, viewRoots, captureWindows);
						VideoCaptureHandler.addFrameEntry(state);
						VideoCaptureHandler.checkBatchExpired(state);
						state.lastSeenTime.set(System.currentTimeMillis());
						state.batchCounter.set(state.batchCounter.get() - 1);
					}
					return;
				}

				// lastSeenTime only moves on a capture, so once MAX_BATCH_DURATION_MS has passed
				// since the last stored frame, the counter is set to 1 and the next run captures
				// even with no root marked.
				if (System.currentTimeMillis() - state.lastSeenTime.get() > VideoCaptureHandler.MAX_BATCH_DURATION_MS) {
					Logger.debug(LogAspect.VIDEO_CAPTURE, "VIDEO_FRAME", "Force frame capture on long idle.");
					state.batchCounter.set(1);
					return;
				}
				Logger.debug(LogAspect.VIDEO_CAPTURE, "VIDEO_FRAME", "App is idle -> do not catch new frame.");
			} catch (Exception e) {
				ErrorLogger.logException(LogAspect.VIDEO_CAPTURE, "VideoCaptureHandler", e);
			}
		}
	}
}
