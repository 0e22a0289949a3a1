package cfm.viewer;

import java.util.Date;

/**
 * Somewhere lines of text are shown. A paused viewer drops what it is given.
 */
public interface TextViewer {

    public void println(String s);

    public void println(String s, Date date);

    public void print(String s);

    public void pause();

    public void resume();

    public boolean isPaused();
}
