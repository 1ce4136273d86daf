package events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Test
    public void theKeyboardShownForAFocusedFieldAndHiddenAgainIsRecorded() throws Exception {
        Recording.Screen screen = Recording.start().get();
        String session = Recording.session().sessionName;
        View root = screen.getWindow().getDecorView();
        InputMethodManager inputMethods = screen.getSystemService(InputMethodManager.class);
        // As the system does, the shown keyboard covers the bottom 800 of the window's 1920 px (under Robolectric the
        // visible display frame is the display's size) and the window is laid out again
        shadowOf(inputMethods).setSoftInputVisibilityHandler(visible -> {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visible ? 1120 : 1920);
            root.getViewTreeObserver().dispatchOnGlobalLayout();
        });
        // The field takes focus first, because the keyboard is shown for the focused field.
        screen.field.requestFocus();
        inputMethods.showSoftInput(screen.field, 0);
        // Lets the layout pass caused by the show run before the keyboard is hidden.
        Recording.idle();
        inputMethods.hideSoftInputFromWindow(screen.field.getWindowToken(), 0);
        Recording.idle();
        SmartlookCore.INSTANCE.stopRecording();

        JSONArray keyboard = Recording.recorded(session, "keyboard_events");
        // Exactly two events: one show, then one hide.
        assertEquals(2, keyboard.length());
        assertEquals("show", keyboard.getJSONObject(0).getString("type"));
        // y = 1120 is where the visible frame now ends, and h = 1920 − 1120 = 800. The frame spans
        // the full width of 1080.
        assertEquals("{\"x\":0,\"y\":1120,\"w\":1080,\"h\":800}", keyboard.getJSONObject(0).getJSONObject("frame").toString());
        assertEquals("hide", keyboard.getJSONObject(1).getString("type"));
    }
}
