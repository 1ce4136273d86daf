/*
 * Zero-argument function whose single shared instance returns the ServiceLocator's
 * ActivityMonitor. VideoCaptureHandler wraps it in a Lazy and reads screen size from it on first
 * use.
 */
package app.activity.tracking;

import app.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DeviceInfoProvider extends Lambda<ActivityMonitor> implements Function0<ActivityMonitor> {

    public static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    public DeviceInfoProvider() {
        super(0);
    }

    @Override
    public ActivityMonitor invoke() {
        return ServiceLocator.getActivityMonitor();
    }
}
