/*
 * Drives MasterTask through the read-core, reset, packet-trace and window-close jobs against a
 * hand-control process, and checks the status line, icon, details area and that process's log. The
 * answer helper waits for a showing option pane, may type into its text field, and presses its
 * first button on the event thread; find walks the component tree depth first to reach those
 * parts. The window-close check runs the program in a JVM of its own, whose exit value shows
 * whether closing the window ended the program.
 */
package cfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Read core, reset, packet trace and exit.
 */
public class DeviceJobsTest extends JobTestSupport
{
    @Test
    public void readCoreWritesTheHandControlsBytesToTheFile() throws Exception
    {
        // Each expected byte is i*7 cut to a byte, and it is also written as two hex digits into
        // the poke string that preloads the hand control's memory at 120000.
        byte[] expected = new byte[600];
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < expected.length; i++)
        {
            expected[i] = (byte) (i * 7);
            hex.append(String.format("%02X", expected[i]));
        }
        startHandControl("--platform", "plus", "--poke", "120000=" + hex);
        seek();
        File file = new File("core.bin");
        file.delete();
        // The command text is start address, length and file path; 258 read as hex is 600, the
        // length of the expected bytes.
        mt.addCommand(new GuiCommand("120000 258 " + file.getAbsolutePath(), GuiCommand.Types.READ_CORE));
        waitForStatus("Core written");
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        waitFor("the full progress bar", () -> view.progressBar.getValue() == 100);
        assertIcon("success.png");
    }

    @Test
    public void readCoreInputThatIsNotHexGetsAMessageAndSendsNothing() throws Exception
    {
        startHandControl("--platform", "plus");
        seek();
        // The click goes through invokeLater, not invokeAndWait, because the modal panes it opens
        // would block the event-thread call until they close.
        SwingUtilities.invokeLater(() -> view.readCoreItem.doClick());
        // The first two panes get 12x and 20; the third is only read and dismissed, and its
        // message must mention hex.
        answer("12x");
        answer("20");
        assertTrue(answer(null).contains("hex"));
        // The pause gives a request that was wrongly sent time to reach the log before the check
        // that no READ appears.
        Thread.sleep(500);
        assertFalse(handControlLog().contains("READ"));
    }

    @Test
    public void resetSendsResetOrExecutesAtZeroOnOlderBootloaders() throws Exception
    {
        startHandControl("--platform", "plus");
        seek();
        send(GuiCommand.Types.RESET_DEVICE);
        waitForStatus(MasterTask.getBasicViewBundle().getString("RESET_SENT"));
        waitFor("the reset", () -> handControlLog().contains("RESET 0"));

        stopHandControl();
        // Without --platform the hand control takes the given boot version, and the reset becomes
        // an Execute at 0 request in place of RESET.
        startHandControl("--boot", "01020304");
        seek();
        send(GuiCommand.Types.RESET_DEVICE);
        waitFor("the jump to 0", () -> handControlLog().contains("REQUEST Execute at 0, status 0"));
        assertFalse(handControlLog().contains("RESET"));

        // a reset during an update stops the running package task and closes the link
        writePlusPackages();
        writePackage("Plus", "DB_4", 0x100000, 0x100000);
        send(GuiCommand.Types.PROGRAM);
        // DB_4 is 0x100000 bytes at 0x100000, so DATA at 101000 means the package is partway
        // through sending when the reset arrives.
        waitFor("the large package", () -> handControlLog().contains("DATA 256 bytes at 101000"));
        onEventThread(() -> view.detailsArea.setText(""));
        send(GuiCommand.Types.RESET_DEVICE);
        // Splitting on the request text gives three parts once the log holds two jumps to 0, the
        // first being from the earlier reset.
        waitFor("the second jump to 0", () -> handControlLog().split("Execute at 0,").length == 3);
        Thread.sleep(1000);
        assertFalse(view.detailsArea.getText().contains("CancellationException"));
        send(GuiCommand.Types.CANCEL);
        waitForStatus(MasterTask.getBasicViewBundle().getString("UPDATE_CANCELLED"));
        // A disconnected link shows that the package task has stopped.
        waitFor("the package task to stop", () -> !mt.getDeviceList().get(0).getLink().isConnected());
    }

    @Test
    public void packetTraceShowsLinkTrafficWhileOn() throws Exception
    {
        startHandControl("--platform", "plus");
        // The first click turns tracing on, so the seek that follows must write its link traffic
        // to the details area.
        onEventThread(() -> view.traceItem.doClick());
        seek();
        Thread.sleep(300);
        assertTrue(view.detailsArea.getText().contains("Serial data queued"));

        // The second click turns tracing off; the area is cleared after the pause so only the next
        // seek's output is checked.
        onEventThread(() -> view.traceItem.doClick());
        Thread.sleep(300);
        onEventThread(() -> view.detailsArea.setText(""));
        seek();
        Thread.sleep(300);
        assertFalse(view.detailsArea.getText().contains("Serial data queued"));
    }

    @Test
    public void closingTheWindowEndsTheProgram() throws Exception
    {
        // Starts the java binary under java.home with the test class path, running
        // CloseWindow.main; inheritIO shares its output with the test.
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CloseWindow.class.getName()).inheritIO().start();
        // Exit value 0 means the program ended by itself, since CloseWindow exits with 1 if it is
        // still running after 30 seconds.
        assertTrue("ended", program.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
    }

    /**
     * Starts the program as the README does and closes its window once it shows.
     */
    public static class CloseWindow
    {
        public static void main(String[] args) throws Exception
        {
            CelestronFirmwareManager.main(args);
            waitFor("the main window", () -> MasterTask.getInstance().getBasicView() != null
                    && MasterTask.getInstance().getBasicView().isShowing());
            BasicView window = MasterTask.getInstance().getBasicView();
            // The closing event goes through the event thread, as it does when a user closes the
            // window.
            onEventThread(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            // Reached only if the program is still running after the close; exit value 1 makes the
            // test fail.
            Thread.sleep(30000);
            System.exit(1);
        }
    }

    /**
     * Waits for an option pane, types the text into it if there is one and presses its first
     * button. Returns the pane's message.
     */
    private static String answer(String text) throws Exception
    {
        // One-element arrays let the lambdas hand the dialog and the message back to this method.
        final JDialog[] found = new JDialog[1];
        final String[] message = new String[1];
        waitFor("an option pane", () -> {
            // If several such dialogs are showing, the last one in the window list is taken.
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isShowing() && find(window, JOptionPane.class) != null)
                {
                    found[0] = (JDialog) window;
                }
            }
            return found[0] != null;
        });
        onEventThread(() -> {
            // String.valueOf turns a null or non-string message into text.
            message[0] = String.valueOf(find(found[0], JOptionPane.class).getMessage());
            if (text != null)
            {
                find(found[0], JTextField.class).setText(text);
            }
            // The first JButton in depth-first order is the one pressed.
            find(found[0], JButton.class).doClick();
        });
        // Waiting for the pane to close keeps the next answer call from finding the same dialog.
        waitFor("the option pane to close", () -> !found[0].isShowing());
        return message[0];
    }

    private static <T extends Component> T find(Component component, Class<T> type)
    {
        // Checks the component itself first, then its children in order, and returns null when
        // nothing in the tree matches.
        if (type.isInstance(component))
        {
            return type.cast(component);
        }
        if (component instanceof Container)
        {
            for (Component child : ((Container) component).getComponents())
            {
                T found = find(child, type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
