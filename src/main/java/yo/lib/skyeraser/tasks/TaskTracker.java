/*
 * Process-wide registry mapping action names to states, created lazily by a synchronized accessor.
 * Entries are overwritten by the mark methods and never removed.
 */
package yo.lib.skyeraser.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskTracker {

    private static TaskTracker instance;
    private HashMap<String, State> states = new HashMap<>();
    public boolean enabled = false;


    private TaskTracker() {
    }

    public static synchronized TaskTracker getInstance() {
        if (instance == null) {
            instance = new TaskTracker();
        }
        return instance;
    }

    public boolean isRunning(String action) {
        // Unknown actions report false; DEFAULT is never written by these methods.
        return states.containsKey(action) && states.get(action) == State.RUNNING;
    }

    public void markFinished(String action) {
        states.put(action, State.FINISHED);
    }

    public void markRunning(String action) {
        states.put(action, State.RUNNING);
    }

    /**
     * Lists every action whose latest mark is FINISHED, in HashMap iteration order, which is
     * unspecified.
     */
    public List<String> getFinished() {
        List<String> result = new ArrayList<>();
        for (String item : states.keySet()) {
            if (states.containsKey(item) && states.get(item) == State.FINISHED) {
                result.add(item);
            }
        }
        return result;
    }

    public enum State {
        DEFAULT, RUNNING, FINISHED
    }
}
