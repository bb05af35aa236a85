package yo.lib.stage.model;

/**
 * Stand-in for the stage engine: what changed in the stage model (all: everything).
 */
public class YoStageModelDelta {
    public boolean all;
    public boolean day;
    public boolean light;
}
