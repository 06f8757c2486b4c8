package app.media;

import android.content.Context;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The system input method service as an ImeAdapter sees it: showing and hiding the soft keyboard
 * and telling it about text and selection changes made outside the keyboard.
 */
public class ImeInputContext {
    private final Context context;
    private InputMethodManager inputMethodManager;

    public ImeInputContext(Context context) {
        this.context = context;
    }

    /**
     * Fetched on first use and kept for later calls.
     */
    private InputMethodManager getInputMethodManager() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager;
    }

    public boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
        return getInputMethodManager().showSoftInput(view, flags, resultReceiver);
    }

    /**
     * Hides by window token, whichever view in the window has focus.
     */
    public boolean hideSoftInputFromWindow(IBinder windowToken, int flags, ResultReceiver resultReceiver) {
        return getInputMethodManager().hideSoftInputFromWindow(windowToken, flags, resultReceiver);
    }

    public void restartInput(View view) {
        getInputMethodManager().restartInput(view);
    }

    /**
     * candStart and candEnd are the composition range. ImeAdapter passes -1 for each when there is
     * none.
     */
    public void updateSelection(View view, int selStart, int selEnd, int candStart, int candEnd) {
        getInputMethodManager().updateSelection(view, selStart, selEnd, candStart, candEnd);
    }
}
