/*
 * Supplies the upload API handler from ServiceLocator when invoked. Its single shared instance is
 * what VideoCaptureHandler hands to LazyKt.lazy, so the lookup is deferred until first use.
 */
package app.activity.tracking;

import app.di.ServiceLocator;
import app.upload.api.UploadApiHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AnalyticsProvider extends Lambda<UploadApiHandler> implements Function0<UploadApiHandler> {

    public static final AnalyticsProvider INSTANCE = new AnalyticsProvider();

    public AnalyticsProvider() {
        super(0);
    }

    @Override
    public UploadApiHandler invoke() {
        return ServiceLocator.getUploadApiHandler();
    }
}
