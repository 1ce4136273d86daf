/*
 * Shared zero-argument function that fetches the native screenshot handler from ServiceLocator on
 * each invoke. VideoCaptureHandler wraps it in a Lazy, so there the lookup runs only once.
 */
package app.activity.tracking;

import app.di.ServiceLocator;
import app.overlay.render.NativeScreenshotHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NativeScreenshotProvider extends Lambda<NativeScreenshotHandler> implements Function0<NativeScreenshotHandler> {

    public static final NativeScreenshotProvider INSTANCE = new NativeScreenshotProvider();

    public NativeScreenshotProvider() {
        super(0);
    }

    @Override
    public NativeScreenshotHandler invoke() {
        return ServiceLocator.getNativeScreenshotHandler();
    }
}
