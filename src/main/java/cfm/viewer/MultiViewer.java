/*
 * Fans every print call out to a fixed set of viewers in the order they were given. Its own pause
 * flag drops text before any viewer sees it, while pausing and resuming leave the inner viewers'
 * own states alone. MasterTask wraps the details area in one and passes it to the link.
 */
package cfm.viewer;

import java.util.Date;

/**
 * Hands each line on to the viewers it was given while it is not paused.
 */
public class MultiViewer implements TextViewer {

    /**
     * Fixed at construction; an empty set makes every call do nothing.
     */
    private final TextViewer[] viewers;
    private volatile boolean paused = false;

    public MultiViewer(TextViewer... viewers) {
        this.viewers = viewers;
    }

    @Override
    public void println(String s) {
        // Text sent while paused is dropped, not kept for later.
        if (!paused) {
            for (TextViewer viewer : viewers) {
                viewer.println(s);
            }
        }
    }

    @Override
    public void println(String s, Date date) {
        if (!paused) {
            for (TextViewer viewer : viewers) {
                viewer.println(s, date);
            }
        }
    }

    @Override
    public void print(String s) {
        if (!paused) {
            for (TextViewer viewer : viewers) {
                viewer.print(s);
            }
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
