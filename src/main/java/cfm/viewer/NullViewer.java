/*
 * Viewer that discards all text and ignores pause and resume, so it can stand wherever a viewer
 * must be given but nothing should show.
 */
package cfm.viewer;

import java.util.Date;

/**
 * Shows nothing.
 */
public class NullViewer implements TextViewer {

    @Override
    public void println(String s) {
    }

    @Override
    public void println(String s, Date date) {
    }

    @Override
    public void print(String s) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public boolean isPaused() {
        // Never reports paused, since pause has no effect.
        return false;
    }
}
