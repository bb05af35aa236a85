package rs.lib.display;

import rs.lib.task.Task;

/**
 * Stand-in for the renderer/stage engine: a task that fills a texture; subclasses do the work.
 */
public class TextureLoadTask extends Task {
    public static abstract class TaskBuilder {
        public abstract TextureLoadTask create();
    }

    protected Texture myBaseTexture;

    public TextureLoadTask(Texture texture) {
        myBaseTexture = texture;
    }
}
