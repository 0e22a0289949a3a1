/*
 * Viewer that appends text to a Swing text area, which may be called from any thread. Every call
 * passes through print, which hands the append to the event thread. println adds a newline, and
 * the dated form also puts an HH:mm:ss.SSS time before the text.
 */
package cfm.viewer;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Appends its lines to a text area, on the event thread.
 */
public class TextAreaViewer implements TextViewer {

    private final JTextArea area;
    private volatile boolean paused = false;

    public TextAreaViewer(JTextArea area) {
        this.area = area;
    }

    @Override
    public void println(String s) {
        // Both println forms end up in print, so the pause check is applied in one place.
        print(s + "\n");
    }

    @Override
    public void println(String s, Date date) {
        // A new formatter is made on each call, and the time goes before the text.
        println(new SimpleDateFormat("HH:mm:ss.SSS").format(date) + " " + s);
    }

    @Override
    public void print(final String s) {
        // The pause flag is checked when the call is made; text sent while paused is dropped.
        if (!paused) {
            // The event queue runs these appends in the order they are posted.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    area.append(s);
                }
            });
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
