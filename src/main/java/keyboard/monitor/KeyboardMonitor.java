/*
 * Holds static keyboard state that KeyboardLayoutListener reads and writes: the last keyboard
 * frame, whether the keyboard is visible, and a weakly held layout listener.
 */
package keyboard.monitor;

import android.view.ViewTreeObserver;

import keyboard.event.ViewFrame;

import java.lang.ref.WeakReference;

public final class KeyboardMonitor {
    public static ViewFrame frame;
    public static WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef;
    public static boolean keyboardVisible;
    public static final KeyboardMonitor INSTANCE = new KeyboardMonitor();

    public interface Callback {
    }
}
