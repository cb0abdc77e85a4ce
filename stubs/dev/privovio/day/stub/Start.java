package dev.privovio.day.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import dev.privovio.day.bridge.DayActivity;
import dev.privovio.day.bridge.DayBridge;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric with the stand-in core (README, "Start"): DayActivity is
 * created, started and resumed; the core mounts a label and a button, the button is clicked,
 * and the events the core received, the view tree and a PNG of the window (target/start.png)
 * come out. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        DeviceKeystore.install();
        NativeCore.reset();
        View[] button = new View[1];
        NativeCore.mount = root -> {
            int dp = (int) root.getResources().getDisplayMetrics().density;
            View label = DayBridge.makeLabel("Hello from Day");
            button[0] = DayBridge.makeButton(1, "Tap");
            DayBridge.addChild(root, label);
            DayBridge.addChild(root, button[0]);
            DayBridge.setFrame(label, 24 * dp, 64 * dp, 240 * dp, 32 * dp, null, null);
            DayBridge.setFrame(button[0], 24 * dp, 112 * dp, 120 * dp, 48 * dp, null, null);
        };
        DayActivity activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        button[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        System.out.println("== events\n" + NativeCore.dump());
        StringBuilder tree = new StringBuilder();
        tree(decor, "", tree);
        System.out.println("== view tree\n" + tree);
        Bitmap png = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window " + png.getWidth() + "x" + png.getHeight() + " saved to target/start.png");
    }

    /** One line per view: class, frame in its parent, and text. */
    static void tree(View v, String indent, StringBuilder out) {
        out.append(indent).append(v.getClass().getName().replaceAll(".*[.$]", ""))
                .append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tree(((ViewGroup) v).getChildAt(i), indent + "  ", out);
        }
    }
}
