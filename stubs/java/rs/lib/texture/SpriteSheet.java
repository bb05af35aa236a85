package rs.lib.texture;

import java.util.HashMap;

import rs.lib.display.Texture;

/**
 * Stand-in for the renderer: a sheet of named textures (empty here, one per name).
 */
public class SpriteSheet {
    private final HashMap<String, Texture> textures = new HashMap<String, Texture>();

    public Texture getTexture(String name) {
        Texture texture = textures.get(name);
        if (texture == null) {
            texture = new Texture();
            textures.put(name, texture);
        }
        return texture;
    }
}
