package yo.lib.stage.sky;

import yo.lib.stage.landscape.LandscapePart;

/**
 * Stand-in for the stage engine: the sky part of a landscape; draws nothing.
 */
public class ClassicSkyLandscapePart extends LandscapePart {
    public ClassicSkyLandscapePart(String name, String dir) {
        super(name, dir);
    }
}
