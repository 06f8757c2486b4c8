package com.seldanix.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.seldanix.forge.Compontents.ImeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.media.ImeAdapter;
import app.media.ImeInputType;

@RunWith(RobolectricTestRunner.class)
public class ImeViewTest {
    /**
     * Events are kept in arrival order; the asserts index them by position.
     */
    private final List<String> events = new ArrayList<>();

    private final ImeAdapter.ImeDelegate delegate = new ImeAdapter.ImeDelegate() {
        @Override
        public void onStatusChanged(int id, int status) {
            events.add("status " + id + " " + status);
        }

        @Override
        public void onTextChanged(int id, String text, int selStart, int selEnd) {
            events.add("text " + id + " " + text + " " + selStart + " " + selEnd);
        }

        @Override
        public void onAction(int id, int code) {
            events.add("action " + id + " " + code);
        }
    };

    @Test
    public void keyboardEditsAndActionsReachTheDelegateWithTheViewId() {
        ImeView view = new ImeView(RuntimeEnvironment.getApplication(), 7);
        // A text field (any type but NONE) whose text "hello" has the cursor after "he".
        view.updateImeAdapter(1, 0, 0, "hello", -1, -1, 2, 2, true, true, delegate);
        assertTrue(view.onCheckIsTextEditor());
        // The id in every event is the one given to the constructor, 7, not anything from the
        // call.
        assertEquals("status 7 " + InputMethodManager.RESULT_SHOWN, events.get(0));

        EditorInfo info = new EditorInfo();
        InputConnection ic = view.onCreateInputConnection(info);
        assertEquals(2, info.initialSelStart);
        ic.commitText("y", 1);
        // "y" goes in at cursor 2: "he" + "y" + "llo" = "heyllo", and the cursor moves to 3.
        assertEquals("text 7 heyllo 3 3", events.get(1));
        ic.deleteSurroundingText(1, 0);
        // Deleting one character before cursor 3 removes the "y" and puts the cursor back at 2.
        assertEquals("text 7 hello 2 2", events.get(2));
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("action 7 " + EditorInfo.IME_ACTION_DONE, events.get(3));

        // NONE closes the field: the keyboard is hidden and no connection is offered.
        view.updateImeAdapter(ImeInputType.NONE, 0, 0, "", 0, 0, 0, 0, false, true, delegate);
        assertFalse(view.onCheckIsTextEditor());
        assertEquals("status 7 " + InputMethodManager.RESULT_HIDDEN, events.get(4));
        assertNull(view.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void compositionFromTheRendererIsReplacedByTheKeyboard() {
        ImeView view = new ImeView(RuntimeEnvironment.getApplication(), 3);
        // "abc" with "bc" composing and the cursor at the end.
        view.updateImeAdapter(1, 0, 0, "abc", 1, 3, 3, 3, false, true, delegate);
        // With the ninth argument false, this update sends no status event, unlike the first test.
        assertTrue(events.isEmpty());
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        ic.setComposingText("xy", 1);
        // The composing span 1..3 ("bc") is replaced: "a" + "xy" = "axy", with the cursor at its
        // end, 3.
        assertEquals("text 3 axy 3 3", events.get(0));
    }
}
