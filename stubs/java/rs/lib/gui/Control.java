package rs.lib.gui;

import rs.lib.ui.ValidatedSprite;

/**
 * Stand-in for the renderer's UI library: a sized, laid-out sprite that draws nothing.
 */
public class Control extends ValidatedSprite {
}
