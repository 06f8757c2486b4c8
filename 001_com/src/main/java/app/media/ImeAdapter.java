package app.media;

import android.content.res.Configuration;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Joins a host view to the soft keyboard. The adapter keeps the field's text, selection and
 * composition, hands the keyboard an input connection on that text, and reports each edit,
 * editor action and keyboard show/hide to the delegate, with the host view's id.
 */
public class ImeAdapter {

    /**
     * The host view gives the id sent with every report, handles context menu actions and supplies
     * receivers for show/hide results.
     */
    public interface ImeViewHost {
        boolean performContextMenuAction(int id);

        View getView();

        ResultReceiver createResultReceiver();

        void onImeDismissed();
    }

    /**
     * Reports are keyed by the host view's id. Status is InputMethodManager.RESULT_SHOWN or
     * RESULT_HIDDEN.
     */
    public interface ImeDelegate {
        void onStatusChanged(int id, int status);

        void onTextChanged(int id, String text, int selStart, int selEnd);

        void onAction(int id, int code);
    }

    private final ImeInputContext inputContext;
    private final ImeViewHost host;
    /**
     * The single text every input connection edits, and the one that renderer updates overwrite.
     */
    private final Editable editable = Editable.Factory.getInstance().newEditable("");
    private int textInputType = ImeInputType.NONE;
    private int textInputFlags = 0;
    private int textInputModifiers = 0;
    private ImeDelegate delegate;
    /**
     * Holds the last reported state, so the delegate hears show/hide only when it changes.
     */
    private boolean keyboardShown = false;

    public ImeAdapter(ImeInputContext inputContext, ImeViewHost host) {
        this.inputContext = inputContext;
        this.host = host;
    }

    /**
     * A new type makes the keyboard ask for a new input connection.
     */
    public void setTextInputType(int textInputType, ImeDelegate delegate) {
        // The delegate is replaced on every call, even when the type stays the same.
        this.delegate = delegate;
        if (this.textInputType != textInputType) {
            this.textInputType = textInputType;
            inputContext.restartInput(host.getView());
        }
    }

    /**
     * Flags are InputType flags added to the text class, modifiers are EditorInfo ime options.
     * A field with no input type hides the keyboard; otherwise it is shown when asked for.
     */
    public void setTextInputFlags(int textInputFlags, int textInputModifiers, boolean showIfNeeded) {
        this.textInputFlags = textInputFlags;
        this.textInputModifiers = textInputModifiers;
        if (!hasTextInputType()) {
            hideKeyboard();
        } else if (showIfNeeded) {
            showKeyboard();
        }
    }

    /**
     * Takes the field's state from the renderer. A composition range of -1 (or an empty one)
     * means no composition. For a change the keyboard did not make, the keyboard is told of the
     * new selection.
     */
    public void updateState(String text, int compositionStart, int compositionEnd,
                            int selectionStart, int selectionEnd, boolean isNonImeChange) {
        if (text == null) {
            text = "";
        }
        // Only a different text is written, so an echo of the keyboard's own edit leaves the
        // editable untouched.
        if (!text.equals(editable.toString())) {
            editable.replace(0, editable.length(), text);
        }
        int len = editable.length();
        // Both ends are clamped into 0..len. For example, selection 3..9 on a 5-char text becomes
        // 3..5.
        Selection.setSelection(editable, Math.max(0, Math.min(selectionStart, len)), Math.max(0, Math.min(selectionEnd, len)));
        // A composition must be non-empty and lie within the text. On 5 chars, 2..2 or 4..7 clears
        // it.
        if (compositionStart >= 0 && compositionEnd > compositionStart && compositionEnd <= len) {
            BaseInputConnection.setComposingSpans(editable, compositionStart, compositionEnd);
        } else {
            BaseInputConnection.removeComposingSpans(editable);
        }
        // The keyboard already knows about its own edits. Without a type there is no connection to
        // tell.
        if (isNonImeChange && hasTextInputType()) {
            inputContext.updateSelection(host.getView(), Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable),
                    BaseInputConnection.getComposingSpanStart(editable), BaseInputConnection.getComposingSpanEnd(editable));
        }
    }

    public boolean hasTextInputType() {
        return textInputType != ImeInputType.NONE;
    }

    /**
     * A keyboard change (such as a hardware keyboard coming or going) needs a new connection.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (hasTextInputType()) {
            inputContext.restartInput(host.getView());
        }
    }

    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL with no connection tells the system that this view takes no text.
        if (!hasTextInputType()) {
            outAttrs.inputType = InputType.TYPE_NULL;
            return null;
        }
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | textInputFlags;
        // The keyboard never switches to a fullscreen editor, so the field stays visible in the
        // view.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | textInputModifiers;
        // The keyboard starts from the adapter's current selection.
        outAttrs.initialSelStart = Selection.getSelectionStart(editable);
        outAttrs.initialSelEnd = Selection.getSelectionEnd(editable);
        return new AdapterInputConnection(host.getView());
    }

    private int viewId() {
        return host.getView().getId();
    }

    private void showKeyboard() {
        View view = host.getView();
        // The system is asked on every call, but only the first show after a hide is reported.
        inputContext.showSoftInput(view, 0, host.createResultReceiver());
        if (!keyboardShown) {
            keyboardShown = true;
            if (delegate != null) {
                delegate.onStatusChanged(viewId(), InputMethodManager.RESULT_SHOWN);
            }
        }
    }

    private void hideKeyboard() {
        // The system hide call is made only while the adapter counts the keyboard as shown.
        if (!keyboardShown) {
            return;
        }
        keyboardShown = false;
        View view = host.getView();
        inputContext.hideSoftInputFromWindow(view.getWindowToken(), 0, host.createResultReceiver());
        host.onImeDismissed();
        if (delegate != null) {
            delegate.onStatusChanged(viewId(), InputMethodManager.RESULT_HIDDEN);
        }
    }

    private void notifyTextChanged() {
        if (delegate != null) {
            delegate.onTextChanged(viewId(), editable.toString(), Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));
        }
    }

    /**
     * The keyboard edits the adapter's text; each edit is reported to the delegate.
     */
    private class AdapterInputConnection extends BaseInputConnection {
        AdapterInputConnection(View view) {
            // True makes this a full editor, so BaseInputConnection edits the Editable returned by
            // getEditable.
            super(view, true);
        }

        @Override
        public Editable getEditable() {
            return editable;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Super runs first, so the delegate sees the text and selection after the edit.
            boolean result = super.commitText(text, newCursorPosition);
            notifyTextChanged();
            return result;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            boolean result = super.setComposingText(text, newCursorPosition);
            notifyTextChanged();
            return result;
        }

        @Override
        public boolean finishComposingText() {
            boolean result = super.finishComposingText();
            notifyTextChanged();
            return result;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean result = super.deleteSurroundingText(beforeLength, afterLength);
            notifyTextChanged();
            return result;
        }

        @Override
        public boolean setSelection(int start, int end) {
            boolean result = super.setSelection(start, end);
            notifyTextChanged();
            return result;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Returns true whether or not a delegate is set.
            if (delegate != null) {
                delegate.onAction(viewId(), actionCode);
            }
            return true;
        }

        @Override
        public boolean performContextMenuAction(int id) {
            return host.performContextMenuAction(id);
        }
    }
}
