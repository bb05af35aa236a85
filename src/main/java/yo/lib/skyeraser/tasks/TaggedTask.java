/*
 * Runnable whose equality and hash follow its tag, so TaskQueue treats two tasks with equal tags
 * as one and replaces the older. A null tag falls back to identity, so untagged tasks are never
 * merged.
 */
package yo.lib.skyeraser.tasks;

import android.support.annotation.Nullable;

public abstract class TaggedTask implements Runnable {
    private final String tag;

    @Override
    public int hashCode() {
        return tag == null ? super.hashCode() : tag.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return tag == null ? super.equals(o)
                : o instanceof TaggedTask && tag.equals(((TaggedTask) o).tag);
    }

    public TaggedTask(@Nullable String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "[" + TaggedTask.class.getSimpleName() + " tag: " + tag + "]";
    }
}
