/*
 * Tests the navigation host, menus, suites, dialogs, covers, popovers, toasts and share sheet the
 * bridge builds, checking the stub core's log after each step. place mounts a view in the activity
 * root at a size and idles 100 ms, so layout and short transitions settle. dump returns and clears
 * the log. Many checks rest on what stays out of the log: changes the code makes, such as setting
 * search text or taking down a dialog or cover, report nothing, while the user's actions do.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.service.chooser.ChooserAction;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.navigation.NavigationView;
import dev.privovio.day.stub.NativeCore;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J16 navigation, J17 covers, popovers, dialogs, toasts and share. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    DayActivity activity;

    @Before
    public void setUp() {
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        idle(0);
        // Clearing after setup keeps the activity's start-up lines out of the first dump.
        NativeCore.events.clear();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String dump() {
        String d = NativeCore.dump();
        NativeCore.events.clear();
        return d;
    }

    void place(View v, int w, int h) {
        DayBridge.addChild(activity.root, v);
        DayBridge.setFrame(v, 0, 0, w, h, null, null);
        // 100 ms lets posted layout and brief animations finish before the caller checks
        // visibility.
        idle(100);
    }

    @Test
    public void pushesAndPopsPages() {
        View host = DayBridge.makeNavHost(5, "Home", true, 0f);
        place(host, 400, 600);
        View first = DayBridge.makeNavPage(6, false);
        DayBridge.addChild(host, first);
        idle(100);
        View second = DayBridge.makeNavPage(7, false);
        DayBridge.addChild(host, second);
        // After the push and the idle only the pushed page is visible; the first stays attached as
        // INVISIBLE.
        DayBridge.navPush(host, "detail", false);
        DayBridge.navSetTitle(host, "Detail");
        idle(100);
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("Detail", ((BridgeView) host).bar.getTitle());
        // Back is the core's to act on: it hears the depth and the top route.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The back press left the page up; the host only logged kind 5 with depth 1 and route
        // "detail", and the page goes when the core calls navPop.
        assertTrue(second.isShown());
        // After the pop the page is detached, not just hidden.
        DayBridge.navPop(host);
        idle(100);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(null, second.getParent());
        // With no page pushed, back comes here only while guarded.
        DayBridge.navSetGuard(host, true);
        // Guarded, with nothing pushed, back logs depth 0 with a null route.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Search text the code sets is not reported; what the user types is.
        DayBridge.setNavSearch(host, 1, "ab", "Find", false, true);
        EditText search = ((BridgeView) host).search;
        assertTrue(search.isShown());
        // Only this typed "c" reaches the log, with the field's whole text "abc"; the first two
        // lines come from the pages' kind-6 reports during layout.
        search.append("c");
        assertEquals("event 6 kind=6 value=0.0 text=400,536\n"
                + "event 7 kind=6 value=0.0 text=400,536\n"
                + "event 5 kind=5 value=1.0 text=detail\n"
                + "event 5 kind=5 value=0.0 text=null\n"
                + "event 5 kind=1 value=0.0 text=abc", dump());
        // Focusing and hiding the field from the code sets no events off either.
        DayBridge.setNavSearch(host, 1, "abc", "Find", true, true);
        assertTrue(search.hasFocus());
        // Passing 0 hides the field, and neither this nor the focus above logs anything.
        DayBridge.setNavSearch(host, 0, "abc", "Find", false, true);
        assertEquals("", dump());

        View menu = DayBridge.makeNavMenu(8, "Inbox\u001fSent\u001fDrafts", "0", "");
        place(menu, 300, 400);
        ((NavigationView) menu).getMenu().performIdentifierAction(0x01000002, 0);
        assertEquals("event 8 kind=4 value=2.0 text=null", dump());
    }

    @Test
    public void menuRefreshScrollToFirstRowAndSuite() {
        StringBuilder rows = new StringBuilder("Row0");
        for (int i = 1; i < 40; i++) rows.append("\u001fRow").append(i);
        View menu = DayBridge.makeNavMenu(8, rows.toString(), "", "");
        place(menu, 300, 400);
        RecyclerView list = (RecyclerView) DayBridge.findRecyclerContainer((NavigationView) menu);
        // Scrolling to the last row first gives navScrollToEdge something to undo.
        list.scrollToPosition(39);
        idle(100);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Animated or not, the list goes to its first row.
        assertTrue(DayBridge.navScrollToEdge(menu, true));
        idle(100);
        // The call returned true, and after the idle the first row is at the top.
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // setNavRefreshing wraps the list of the menu makeNavMenu made; a pull reports 35.
        DayBridge.setNavRefreshing(menu, false);
        // The refresh wrapper is made by the call above and read from the menu's refreshLayout
        // field.
        idle(100);
        SwipeRefreshLayout pull = ((DayBridge.ContainerView) menu).refreshLayout;
        long t = SystemClock.uptimeMillis();
        // Moves run from 10 to 390 in 30 px steps, 10 ms apart, and then an up at 400: a pull long
        // enough to start refreshing.
        for (int y = 10; y < 400; y += 30) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                    y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
            idle(10);
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(pull.isRefreshing());
        // Robolectric runs the spinner's animation but not View.onAnimationEnd, where the
        // layout calls its listener: call it as the end of the animation would.
        View spinner = pull.getChildAt(0) instanceof RecyclerView ? pull.getChildAt(1) : pull.getChildAt(0);
        // The spinner is whichever of the first two children is not the list.
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The pull reports kind 35 on menu 8.
        assertEquals("event 8 kind=35 value=0.0 text=null", dump());

        // A suite shows the item of the row chosen.
        View suite = DayBridge.makeNavSuite(9, 1);
        place(suite, 600, 400);
        View mail = DayBridge.makeNavPage(10, false);
        View chat = DayBridge.makeNavPage(11, false);
        DayBridge.addChild(suite, mail);
        DayBridge.addChild(suite, chat);
        // The rows are set through the first page with row 0 chosen, so mail shows and chat is
        // hidden.
        DayBridge.setNavSuiteRows(mail, "Mail\u001fChat", "", "", 0);
        idle(100);
        assertTrue(mail.isShown());
        assertFalse(chat.isShown());
        NativeCore.events.clear();
        ((unnamed.AdapterHost) suite).rows.getMenu().performIdentifierAction(0x01000001, 0);
        // Choosing the item reports row 1 on suite 9 with kind 4 and switches to chat.
        assertEquals("event 9 kind=4 value=1.0 text=null", dump());
        assertFalse(mail.isShown());
        assertTrue(chat.isShown());
    }

    static AlertDialog latestDialog() {
        // Idling first lets the posted dialog appear; ShadowDialog keeps the last one shown.
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void presentsDialogs() {
        // The three labels give the positive, negative and neutral buttons in that order.
        DayBridge.present(40, false, "Title", "Message", "OK\u001fCancel\u001fLater", "0,1");
        AlertDialog dialog = latestDialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Later, the third label, reports value 2 with kind 8, and the dialog closes.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        DayBridge.present(41, true, "Pick", "", "A\u001fB", "");
        // Picking item 1 of the list dialog reports value 1.
        latestDialog().getListView().performItemClick(null, 1, 1);
        DayBridge.presentPrompt(42, "Name", "", "Your name", "Ann", "Save", "Skip");
        // Saving the prompt reports kind 9 with the field's text, the preset "Ann".
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DayBridge.presentPrompt(43, "Name", "", "Your name", "Ann", "Save", "Skip");
        // Cancelling reports kind 10 with no text.
        latestDialog().cancel();
        // A dialog the core takes down reports nothing.
        DayBridge.present(44, false, "T", "", "OK", "");
        dialog = latestDialog();
        // The core's own dismissal closes dialog 44 and adds no line to the log.
        DayBridge.dismissPresent(44);
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("event 40 kind=8 value=2.0 text=null\n"
                + "event 41 kind=8 value=1.0 text=null\n"
                + "event 42 kind=9 value=0.0 text=Ann\n"
                + "event 43 kind=10 value=0.0 text=null", dump());
    }

    @Test
    public void coversPopoversToastsAndShare() {
        View cover = DayBridge.makeCover(20, false);
        View label = DayBridge.makeLabel("Over");
        DayBridge.addChild(cover, label);
        DayBridge.coverPresent(cover, 0, false, false);
        idle(100);
        assertTrue(label.isShown());
        // Back dismisses it as the user's cancel, unless dismissal is off.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back took the cover down and reported kind 10 on it, as a cancel.
        assertFalse(label.isShown());
        assertEquals("event 20 kind=10 value=0.0 text=null", dump());
        // With dismissal disabled, back leaves the cover up, and coverDismiss from the code hides
        // it without a line.
        DayBridge.coverSetDismissDisabled(cover, true);
        DayBridge.coverPresent(cover, 0xff00ff00, true, true);
        idle(1000);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(label.isShown());
        DayBridge.coverDismiss(cover);
        assertFalse(label.isShown());
        assertEquals("", dump());

        // Popovers are keyed by content; one the user dismisses is told and forgotten.
        View anchor = DayBridge.makeLabel("Anchor");
        place(anchor, 100, 40);
        View content = DayBridge.makeContainer();
        // The popover map is keyed by the content view, and resizePopover looks the popover up by
        // that key.
        assertTrue(DayBridge.openPopover(anchor, content, 200, 100, 30));
        PopupWindow popup = DayBridge.popovers.get(content);
        DayBridge.resizePopover(content, 250, 120);
        assertEquals(250, popup.getWidth());
        // ACTION_OUTSIDE on the popup's root dismisses it, drops its entry and logs
        // popoverDismissed with 30.
        content.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertFalse(popup.isShowing());
        assertFalse(DayBridge.popovers.containsKey(content));
        View other = DayBridge.makeContainer();
        DayBridge.openPopover(anchor, other, 200, 100, 31);
        // Closing from the code drops the entry and logs nothing for 31.
        DayBridge.closePopover(other);
        assertFalse(DayBridge.popovers.containsKey(other));
        // A fresh container that was never added to the view tree serves as anchor here, and
        // openPopover returns false.
        assertFalse(DayBridge.openPopover(DayBridge.makeContainer(), other, 200, 100, 31));
        assertEquals("popoverDismissed 30", dump());

        DayBridge.showToast(anchor, "Saved");
        idle(100);
        // shows searches the whole decor view for a shown TextView with the text.
        assertTrue(shows(activity.getWindow().getDecorView(), "Saved"));

        // A chooser action, once picked, comes back as a broadcast that reports 13 on its id.
        DayBridge.receiverRegistered = false; // a new application per test
        assertTrue(DayBridge.share("hello", "subject", "5\u001fPin\u001e6\u001f"));
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Parcelable[] actions = chooser.getParcelableArrayExtra(Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS);
        assertEquals(1, actions.length);
        assertEquals("Pin", ((ChooserAction) actions[0]).getLabel());
        // The broadcast is rebuilt here with the action name, the package and id 5, and it reports
        // kind 13 on 5.
        activity.sendBroadcast(new Intent("dev.privovio.day.SHARE_ACTION")
                .setPackage(activity.getPackageName()).putExtra("id", 5L));
        idle(100);
        assertEquals("event 5 kind=13 value=0.0 text=", dump());
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        // Walks the children depth first and returns on the first match; a TextView that is not
        // shown doesn't count.
        if (v instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
