package yo.lib;

/**
 * Resource ids the library code reads through named groups.
 */
public class ResourceIds {
    public static class IdRes {
        public static final int sky_eraser_fragment_container = R.id.sky_eraser_fragment_container;
    }

    public static class ColorRes {
        public static final int sky_eraser_horizon_fill = R.color.sky_eraser_horizon_fill;
    }

    public static class DrawableRes2 {
        public static final int horizon_bubble = R.drawable.horizon_bubble;
        public static final int toast_frame_no_color = R.drawable.toast_frame_no_color;
    }

    public static class LayoutRes2 {
        public static final int transient_notification = R.layout.transient_notification;
    }
}
