package yo.widget;

import yo.app.R;

/**
 * Widget helpers: weather icon drawables have consecutive ids starting here.
 */
public final class WidgetHelper {
    private WidgetHelper() {
    }

    public static int getIconResourceOffset() {
        // Callers add the icon's index: icon n has this id plus n.
        return R.drawable.weather_icon_0;
    }
}
