/*
 * Tests bridge calls that reach the Android system: accessibility details and announcements,
 * document pickers that copy files, opening links, launcher shortcuts, and posted main-thread and
 * frame callbacks. Each test gets a fresh DayActivity with the startup events cleared. Results are
 * read from the NativeCore stub's recorded calls, and most reads go through `dump`, which clears
 * the record, so each check sees only what followed the previous one. The picker tests wait with
 * `report`, because the copy runs on another thread and posts its result back to the main looper.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import dev.privovio.day.stub.NativeCore;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J21 accessibility, J24 file pickers, J25 links and shortcuts, J26 main thread and frames. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /**
     * Rebuilt for every test by setUp.
     */
    DayActivity activity;

    @Before
    public void setUp() {
        // Resets the stub, builds the activity, runs its posted startup work, then drops those
        // events so each test starts from an empty record.
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        idle(0);
        NativeCore.events.clear();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the record and clears it, so consecutive reads do not overlap.
     */
    static String dump() {
        String d = NativeCore.dump();
        NativeCore.events.clear();
        return d;
    }

    @Test
    public void a11yReachesTheNode() {
        View v = DayBridge.makeLabel("x");
        DayBridge.addChild(activity.root, v);
        // Role 2 is shown as a checkable Switch, and "Store" becomes a custom action; the last
        // argument, -1, leaves the view unselected.
        DayBridge.setA11y(v, "Save", "Saves the file", "on", "Store", 2, 0, false, -1);
        AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.wrap(v.createAccessibilityNodeInfo());
        assertEquals("Save", node.getContentDescription());
        assertEquals("on", node.getStateDescription());
        assertEquals("Saves the file", node.getHintText());
        assertEquals("android.widget.Switch", node.getClassName());
        assertTrue(node.isCheckable());
        assertTrue(node.getActionList().toString().endsWith("AccessibilityActionCompat: Store]"));
        // The first four natively stored values hold the role and the label and state texts just
        // set.
        assertEquals("[1, 2, Save, on]", Arrays.toString(Arrays.copyOf(DayBridge.readNative(v), 4)));
        // Empty texts and role 0 leave what was set.
        DayBridge.setA11y(v, "", "", "", "", 0, 0, false, 1);
        node = AccessibilityNodeInfoCompat.wrap(v.createAccessibilityNodeInfo());
        assertEquals("Saves the file", node.getHintText());
        assertEquals("android.widget.Switch", node.getClassName());
        // A last argument of 1 selects the view, even though the texts are left as they were.
        assertTrue(v.isSelected());

        DayBridge.setTooltip(v, "Tip");
        assertEquals("Tip", v.getTooltipText());
        // A tooltip is also recorded as the view's accessibility label, and null removes both.
        assertEquals("Tip", DayBridge.accessibilityLabels.get(v));
        DayBridge.setTooltip(v, null);
        assertEquals(null, v.getTooltipText());
        assertFalse(DayBridge.accessibilityLabels.containsKey(v));

        AccessibilityManager manager = activity.getSystemService(AccessibilityManager.class);
        // The manager is still disabled, so this announcement is dropped; only the one after
        // enabling is sent.
        DayBridge.announce("Saved", true);
        shadowOf(manager).setEnabled(true);
        DayBridge.announce("Saved", true);
        assertEquals(1, shadowOf(manager).getSentAccessibilityEvents().size());
        AccessibilityEvent sent = shadowOf(manager).getSentAccessibilityEvents().get(0);
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, sent.getEventType());
        assertEquals("[Saved]", sent.getText().toString());
    }

    /** Waits for the picker's copy thread to post its report. */
    static String report() throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about 2 seconds), idling the looper each time so the
        // copy thread's posted report can run; returns whatever is recorded, even nothing.
        for (int i = 0; i < 100 && NativeCore.events.isEmpty(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        return dump();
    }

    @Test
    public void filePickersCopyInAndOut() throws Exception {
        // The filter "Text|txt" turns into the MIME type text/plain, and true allows several
        // files.
        DayBridge.presentFileOpen(0, "Open", "Text|txt", true);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("[text/plain]", Arrays.toString(open.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertTrue(open.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        File a = new File(activity.getCacheDir(), "a.txt");
        File b = new File(activity.getCacheDir(), "b.txt");
        Files.write(a.toPath(), "A".getBytes());
        Files.write(b.toPath(), "B".getBytes());
        // The picked files are copied, each once, into the cache and their paths reported.
        Intent picked = new Intent().setData(Uri.fromFile(a));
        // File a appears both as the data and in the clip, yet only two paths come back, so it is
        // copied once.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, picked);
        // Strips the report prefix and splits the joined paths on the separator character.
        String[] paths = report().replaceFirst("event 0 kind=15 value=0.0 text=", "").split("\u001f");
        assertEquals(2, paths.length);
        assertEquals("A", new String(Files.readAllBytes(new File(paths[0]).toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(paths[1]).toPath())));

        // Saving writes the local file to the picked place and reports that URI.
        DayBridge.presentFileSave(0, "Save", "out.txt", a.getAbsolutePath(), "");
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("text/plain", save.intent.getType());
        assertEquals("out.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(activity.getCacheDir(), "out.txt");
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The save report carries the chosen URI, and the copy leaves the local file's content
        // there.
        assertEquals("event 0 kind=15 value=0.0 text=" + Uri.fromFile(out), report());
        assertEquals("A", new String(Files.readAllBytes(out.toPath())));

        DayBridge.presentFileOpen(0, "Open", "", false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled picker reports kind 10 with a null text.
        assertEquals("event 0 kind=10 value=0.0 text=null", dump());
    }

    @Test
    public void linksAndShortcutsUseTheManifestScheme() {
        DayBridge.openUrl("https://example.org/a");
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        DayBridge.initialized = false; // the scheme is read once per process
        assertEquals("day", DayBridge.readDeepLinkScheme(activity));
        // An entry with neither path nor label is skipped; one without a label shows its path.
        DayBridge.setLauncherShortcuts("home\u001fHome\u001e\u001f\u001esettings\u001f");
        Map<String, String> shortcuts = new TreeMap<>();
        for (ShortcutInfo s : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            shortcuts.put(s.getId(), s.getShortLabel() + " " + s.getIntent().getDataString() + " "
                    + s.getIntent().getComponent().getShortClassName());
        }
        assertEquals("{day_dynamic_0=Home day://home .bridge.DayActivity, "
                + "day_dynamic_2=settings day://settings .bridge.DayActivity}", shortcuts.toString());
    }

    @Test
    public void postsAndFramesRunOnce() {
        // The delayed post is not due within the next 100 ms; it runs only after the further 500
        // ms below.
        DayBridge.postMain(1);
        DayBridge.postMainDelayed(2, 500);
        DayBridge.requestFrame(3);
        DayBridge.requestFrame(4);
        // Cancelling frame 4 before the frame keeps it from running, and the repeated request for
        // frame 5 runs it only once.
        DayBridge.cancelFrame(4);
        DayBridge.requestFrame(5);
        DayBridge.requestFrame(5);
        idle(100);
        String[] lines = dump().split("\n");
        assertEquals(3, lines.length);
        assertEquals("runPosted 1", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("doFrame 3 t="));
        assertTrue(lines[2], lines[2].startsWith("doFrame 5 t="));
        idle(500);
        assertEquals("runPosted 2", dump());
    }
}
