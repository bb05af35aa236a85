package rs.lib.task;

/**
 * Does nothing itself: it finishes when its owner calls done().
 */
public class ManualTask extends Task {
}
