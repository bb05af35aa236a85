package yo.lib.stage;

/**
 * Stand-in for the stage engine: what answers whether a point hits it.
 */
public interface IHitPointChecker {
    boolean hitTestPoint(float x, float y);
}
