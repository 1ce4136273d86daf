/*
 * Declares a final type that inherits everything from EventListeners.DurationInfo and adds
 * nothing.
 */
package app.activity.tracking;

import lib.sdk.core.internal.session.tracking.touch.EventListeners;

public final class TimeInfoSnapshot extends EventListeners.DurationInfo {
}
