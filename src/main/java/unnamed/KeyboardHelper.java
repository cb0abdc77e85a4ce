package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Soft-keyboard helper for DayBridge.focusView. */
public final class KeyboardHelper {
    /**
     * Hides the soft keyboard shown for the view, then drops the view's focus. The keyboard goes
     * first, while the view still holds focus, so the editor that takes focus next does not keep
     * it open.
     */
    public static void dismiss(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
    }
}
