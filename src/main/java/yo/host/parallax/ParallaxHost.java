package yo.host.parallax;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * The device's tilt for the stage's parallax, from the rotation vector sensor (if there is one):
 * x is the roll and y the pitch, in radians. onRotationChange tells of each new reading.
 */
public class ParallaxHost implements SensorEventListener {
    public final EventDispatcher onRotationChange = new EventDispatcher();
    private final Point2 rotation = new Point2();
    private final SensorManager sensorManager;

    public ParallaxHost(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public Point2 getRotation() {
        return rotation;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float[] matrix = new float[9];
        float[] angles = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, e.values);
        SensorManager.getOrientation(matrix, angles);
        rotation.x = angles[2];
        rotation.y = angles[1];
        onRotationChange.dispatch(new Event("rotation"));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
