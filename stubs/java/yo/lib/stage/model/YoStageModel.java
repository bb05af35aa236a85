package yo.lib.stage.model;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import rs.lib.time.Moment;

/**
 * Stand-in for the stage engine: the stage's model, its moment model and the ambient light,
 * which follows the moment's local hour (white at noon, dim blue at midnight). clipDir is the
 * asset folder of the stage's shared clips, set by the stage's owner.
 */
public class YoStageModel {
    public class Light {
        public int getAmbientLightColor() {
            float day = (float) Math.max(0, Math.cos((moment.getLocalRealHour() - 12) / 12 * Math.PI));
            int v = (int) (255 * (0.3f + 0.7f * day));
            int blue = Math.min(255, v + (int) (60 * (1 - day)));
            return 0xff000000 | v << 16 | v << 8 | blue;
        }
    }

    public static class SkyModel {
        public float screenTopY;

        public void setScreenTopY(float y) {
            screenTopY = y;
        }
    }

    public final MomentModel momentModel;
    public final Moment moment;
    public final Light light = new Light();
    public String clipDir;
    private final SkyModel skyModel = new SkyModel();
    private String seasonId;

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
        moment = momentModel.moment;
        seasonId = momentModel.day.getSeasonId();
    }

    public Location getLocation() {
        return momentModel.location;
    }

    public SkyModel getSkyModel() {
        return skyModel;
    }

    /**
     * The delta of a moment model change: the light, and the day when the season changed.
     */
    public YoStageModelDelta update() {
        YoStageModelDelta delta = new YoStageModelDelta();
        delta.light = true;
        String s = momentModel.day.getSeasonId();
        delta.day = !s.equals(seasonId);
        seasonId = s;
        return delta;
    }
}
