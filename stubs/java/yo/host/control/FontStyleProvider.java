package yo.host.control;

import rs.lib.font.FontManager;
import rs.lib.font.FontStyle;

/**
 * Stand-in for the stage UI: the stage's text styles on a font manager.
 */
public class FontStyleProvider {
    private final FontStyle medium = new FontStyle(16);
    private final FontStyle small = new FontStyle(12);

    public FontStyleProvider(FontManager fontManager) {
    }

    public FontStyle getMediumFontStyle() {
        return medium;
    }

    public FontStyle getSmallFontStyle() {
        return small;
    }
}
