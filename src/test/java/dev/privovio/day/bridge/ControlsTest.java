/*
 * Drives DayBridge's button, text field, toggle, slider and progress factories inside a
 * Robolectric DayActivity. Each test checks two things: the state the Android and Material widgets
 * report, and the exact lines the NativeCore stub records, read back through NativeCore.dump().
 * Views are mounted on the activity root with a frame, and the main looper is idled so they are
 * laid out; then they are driven through the widgets' own APIs. Where DayBridge itself sets a
 * value, the tests also check that dump() stays empty, because in these tests only user actions
 * produce events.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.PopupMenu;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;
import dev.privovio.day.stub.NativeCore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** J6 buttons, J7 text fields, J8 toggle, slider and progress. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    DayActivity activity;

    @Before
    public void start() {
        // The stub's state is static, so it is reset before every test; otherwise lines from an
        // earlier test would show up in dump().
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        // Setting up the activity may record lines of its own, and clearing them leaves dump()
        // with only what the test does.
        NativeCore.events.clear();
    }

    /** Adds the view to the root at the given frame and lays it out. */
    View mount(View view, int w, int h) {
        DayBridge.addChild(activity.root, view);
        DayBridge.setFrame(view, 0, 0, w, h, null, null);
        // Idling runs the pending layout, so the frame size is in place before getHeight or touch
        // positions are used.
        idle();
        return view;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonReportsClicksAndOpensItsMenu() {
        MaterialButton button = (MaterialButton) mount(DayBridge.makeButton(5, "Go"), 200, 48);
        // This click comes before any menu is set, so it is the only plain click reported, as
        // event 5 kind=0.
        button.performClick();
        NativeCore.menus.put(9L, "I\t31\t1\t-1\tCopy\nI\t32\t0\t-1\tPaste");
        DayBridge.setButtonMenu(button, 9);
        // Once a menu is set, the click opens a PopupMenu instead of reporting a click, and the
        // stub logs the buttonMenu fetch for handle 9.
        button.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, menu.getMenu().size());
        assertEquals("Copy", menu.getMenu().getItem(0).getTitle().toString());
        assertFalse(menu.getMenu().getItem(1).isEnabled());
        // Choosing the first item reports on 31, the second field of the Copy row, as kind 13 with
        // empty text, and not on the button's handle 5.
        menu.getMenu().performIdentifierAction(0, 0);
        assertEquals("event 5 kind=0 value=0.0 text=null\n"
                + "buttonMenu 9 -> I\t31\t1\t-1\tCopy\nI\t32\t0\t-1\tPaste\n"
                + "event 31 kind=13 value=0.0 text=", NativeCore.dump());
    }

    @Test
    public void buttonStylesRestoreTheDefaultsItWasMadeWith() {
        MaterialButton button = (MaterialButton) DayBridge.makeButton(5, "Go");
        ColorStateList tint = button.getBackgroundTintList();
        ColorStateList text = button.getTextColors();
        int minWidth = button.getMinWidth(), padStart = button.getPaddingStart();
        // Style 3 applies the two colors as the background tint and the text color; style 4 then
        // sets the minimum width to 0 and the start padding to 12.
        DayBridge.setButtonStyle(button, 3, 0xFF00FF00, 0xFF0000FF);
        assertEquals(0xFF00FF00, button.getBackgroundTintList().getDefaultColor());
        assertEquals(0xFF0000FF, button.getCurrentTextColor());
        DayBridge.setButtonStyle(button, 4, 0, 0);
        assertEquals(0, button.getMinWidth());
        assertEquals(12, button.getPaddingStart());
        // Style 0 must hand back the very ColorStateList objects captured at creation, not equal
        // copies, and must restore the original width and padding.
        DayBridge.setButtonStyle(button, 0, 0, 0);
        assertSame(tint, button.getBackgroundTintList());
        assertSame(text, button.getTextColors());
        assertEquals(minWidth, button.getMinWidth());
        assertEquals(padStart, button.getPaddingStart());

        // A selected button keeps its state through a click; a plain one never becomes checkable.
        DayBridge.setButtonSelected(button, true);
        button.performClick();
        assertTrue(button.isChecked());
        MaterialButton plain = (MaterialButton) DayBridge.makeButton(6, "Plain");
        DayBridge.setButtonSelected(plain, false);
        plain.performClick();
        assertFalse(plain.isCheckable());
        // Slot 7 of readNative reads "0" for the plain button that was clicked but never selected.
        assertEquals("0", DayBridge.readNative(plain)[7]);
    }

    @Test
    public void buttonContentShowsTextOrJustTheIcon() {
        MaterialButton button = (MaterialButton) DayBridge.makeButton(5, "Go");
        DayBridge.setButtonContent(button, "Done", "day_symbol_check", false);
        assertEquals("Done", button.getText().toString());
        assertTrue(button.getIcon() != null);
        assertNull(button.getTooltipText());
        // With the last flag true, the label leaves the button face but stays available as its
        // tooltip and content description.
        DayBridge.setButtonContent(button, "Done", "day_symbol_check", true);
        assertEquals("", button.getText().toString());
        assertEquals("Done", button.getTooltipText().toString());
        assertEquals("Done", button.getContentDescription().toString());
        // An icon that doesn't load leaves the text showing and no tooltip.
        DayBridge.setButtonContent(button, "Done", "no_such_icon", true);
        assertEquals("Done", button.getText().toString());
        assertNull(button.getTooltipText());
    }

    @Test
    public void textFieldReportsEditsFocusAndSubmit() {
        View field = mount(DayBridge.makeTextField(4, "", "Name"), 300, 60);
        EditText edit = DayBridge.textFieldOf(field);
        edit.requestFocus();
        // Text is sent through an InputConnection, the way a keyboard sends it, so the commit and
        // the Done action follow the path real typing takes.
        InputConnection ic = edit.onCreateInputConnection(new EditorInfo());
        ic.commitText("Al", 1);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Text the code sets is no edit.
        DayBridge.setTextField(field, "Bob");
        // Slot 5 of readNative holds the field's text, and setTextField puts the cursor at its
        // end, index 3 for Bob.
        assertEquals("Bob", DayBridge.readNative(field)[5]);
        assertEquals(3, edit.getSelectionStart());
        DayBridge.setPlaceholder(field, "Who");
        assertEquals("Who", ((TextInputLayout) field).getHint().toString());
        // Focus, the committed Al and the Done action arrive in that order as kinds 16, 1 and 17;
        // setTextField and setPlaceholder add no lines.
        assertEquals("event 4 kind=16 value=1.0 text=null\n"
                + "event 4 kind=1 value=0.0 text=Al\n"
                + "event 4 kind=17 value=0.0 text=null", NativeCore.dump());
    }

    @Test
    public void inputTraitsApplyToTheFieldAndSendNoEdits() {
        View field = DayBridge.makeTextField(4, "abc", "");
        EditText edit = DayBridge.textFieldOf(field);
        int plain = edit.getInputType();
        // With values 2 and 4, the field gets an email-address input type and the search IME
        // action, as asserted.
        DayBridge.setInputTraits(field, false, false, 2, 4);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        DayBridge.setInputTraits(field, true, false, 2, 0);
        // The secure flag switches on the password variation and masking; while it is on, slot 5
        // of readNative is null even though the field holds abc.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertNull(DayBridge.readNative(field)[5]);
        DayBridge.setInputTraits(field, false, true, 0, 0);
        // The read-only flag removes the key listener, so the field no longer takes typing.
        assertNull(edit.getKeyListener());
        DayBridge.setInputTraits(field, false, false, 0, 0);
        // Clearing every trait must bring back the exact input type captured at creation, along
        // with a key listener.
        assertEquals(plain, edit.getInputType());
        assertTrue(edit.getKeyListener() != null);
        // Selection indices are code points.
        DayBridge.setTextField(field, "a\uD83D\uDE00b");
        DayBridge.setTextFieldSelection(field, 2, 9);
        // The emoji is one code point but two chars. Code point 2 falls just after it, at char 3.
        // End 9 is past the end of the text, so it lands at the char length, 4.
        assertEquals(3, edit.getSelectionStart());
        assertEquals(4, edit.getSelectionEnd());
        assertEquals("", NativeCore.dump());
    }

    @Test
    public void toggleSliderAndProgressReportAndShowValues() {
        MaterialSwitch toggle = (MaterialSwitch) mount(DayBridge.makeToggle(2, false, true), 100, 48);
        // The toggle click reports on handle 2 as kind 2, with value 1.0 for its new on state.
        toggle.performClick();
        Slider slider = (Slider) mount(DayBridge.makeSlider(3, 20, 0, 100), 400, 48);
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The press moves the thumb before the drag starts, so that value is final too.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
        // x 200 is the middle of the 400-wide slider on a 0 to 100 range, which gives the first
        // 50.0. Each reported value comes as kind 3 followed by kind 22.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, y, 0));
        // The value at the end of the drag is read back from the slider rather than fixed in
        // advance. The test only requires it to be past the middle, then expects it in both final
        // lines.
        double end = slider.getValue();
        assertTrue(end > 50);
        assertEquals("event 2 kind=2 value=1.0 text=null\n"
                + "event 3 kind=3 value=50.0 text=null\n"
                + "event 3 kind=22 value=50.0 text=null\n"
                + "event 3 kind=3 value=" + end + " text=null\n"
                + "event 3 kind=22 value=" + end + " text=null", NativeCore.dump());
        NativeCore.events.clear();
        // Values the code sets are clamped and send nothing.
        DayBridge.setSlider(slider, 150, 0);
        assertEquals("100.0", DayBridge.readNative(slider)[6]);
        LinearProgressIndicator bar = (LinearProgressIndicator) DayBridge.makeProgress(true, 0.25);
        // A determinate bar built with 0.25 shows progress 250.
        assertEquals(250, bar.getProgress());
        DayBridge.setProgress(bar, 2.0);
        // 2.0 is clamped to 1.0, just as the slider's 150 was clamped to its maximum of 100.
        assertEquals("1.0", DayBridge.readNative(bar)[6]);
        assertTrue(((CircularProgressIndicator) DayBridge.makeProgress(false, 0)).isIndeterminate());
        assertEquals("", NativeCore.dump());
    }
}
