package dev.privovio.day.bridge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.WeakHashMap;

/**
 * A host that lays out its own children, each in a frame of its own; hosts maps each child to the
 * host holding it. Nothing in this code makes one or fills hosts.
 */
public class CollectionHost extends FrameLayout {
    public static final WeakHashMap<View, CollectionHost> hosts = new WeakHashMap<>();

    public CollectionHost(Context context) {
        super(context);
    }

    /** Takes the child out of its frame and the frame out of this host. */
    public void removeChild(View child) {
        hosts.remove(child);
        ViewGroup frame = (ViewGroup) child.getParent();
        frame.removeView(child);
        removeView(frame);
    }
}
