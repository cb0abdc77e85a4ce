package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.material.navigation.NavigationView;
import dev.privovio.day.bridge.DayBridge;

/**
 * A layout with a nav menu of its own that also shows the badges of the nav menus inside it
 * (DayBridge.setNavMenuBadges hands them up). The nav suite (AdapterHost) is one.
 */
public class NavHostLayout extends LinearLayout {
    /** The layout's own menu; it shows the badges given to it directly. */
    public NavigationView menu;

    public NavHostLayout(Context context) {
        super(context);
    }

    /** True for the layout's own menu, whose badges are set on it and not handed up. */
    public boolean hasOwnBadges(View view) {
        return view == menu;
    }

    /** Shows the badges (one per row, separated by U+001F) on the own menu's rows. */
    public void setBadges(String badges) {
        if (menu != null) DayBridge.setNavMenuBadges(menu, "", "", badges);
    }
}
