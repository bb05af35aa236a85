package rs.lib.font;

import yo.host.control.FontStyleProvider;

/**
 * Stand-in for the renderer: the fonts of a renderer; keeps the style provider it is given.
 */
public class FontManager {
    public FontStyleProvider styleProvider;
}
