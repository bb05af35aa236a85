package rs.lib.time;

/**
 * Formats times as the device's clock does, in 12 or 24 hours.
 */
public class TimeSource {
    private boolean is24Hour;

    public TimeSource(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    public boolean is24Hour() {
        return is24Hour;
    }
}
