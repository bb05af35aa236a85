package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoNumber;

/**
 * Speeds in m/s; direction in degrees the wind blows from (0 north, 90 east), variable when it
 * has none.
 */
public class Wind {
    public static class Direction extends YoNumber {
        public boolean variable;
    }

    public final YoNumber speed = new YoNumber();
    public final YoNumber gustsSpeed = new YoNumber();
    public final Direction direction = new Direction();
}
