package rs.lib.display;

/**
 * Stand-in for the renderer's texture: no GL texture is made.
 */
public class Texture {
}
