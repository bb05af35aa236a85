/*
 * Fixed integer resource ids, grouped as layout ids and attribute ids so that callers can refer to
 * them by name. Because they are static final int constants, they are inlined at compile time into
 * the code that uses them.
 */
package rs.lib;

public final class ResIds {
    public static final class LayoutIds {
        public static final int main = 0x7f0400a3;
        public static final int button_preference_layout = 0x7f040028;
    }

    public static final class AttrIds {
        public static final int adjust_height = 0x7f13006d;
        public static final int adjust_width = 0x7f13006e;
        public static final int auto = 0x7f130043;
        public static final int icon_only = 0x7f130082;
        public static final int standard = 0x7f130083;
        public static final int wide = 0x7f130084;
        public static final int none = 0x7f130032;
        public static final int preference_button = 0x7f130117;
        public static final int progressBar = 0x7f1300e6;
        public static final int dark = 0x7f130085;
        public static final int light = 0x7f130086;
    }
}
