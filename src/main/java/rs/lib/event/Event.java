/*
 * A typed event whose target is set after construction and stays null until setTarget is called.
 */
package rs.lib.event;

public class Event {
    private String type;
    private Object target;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }
}
