/*
 * Turns on the variant and language Ask items, runs a Plus update and answers both dialogs, then
 * reads which package addresses the hand-control log shows. Closing either dialog instead of
 * answering it must end the update with an error icon and an abort message. Clicking each item a
 * second time sets its config property back from SHOW to AUTO.
 */
package cfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import org.junit.Test;

/**
 * The Ask menu items make the next update ask, and the dialogs' choices are used.
 */
public class DialogJobsTest extends JobTestSupport
{
    @Test
    public void askedVariantAndLanguageAreLoadedAndClosingADialogAborts() throws Exception
    {
        startHandControl("--platform", "plus");
        seek();
        writePlusPackages();
        onEventThread(() -> view.variantItem.doClick());
        onEventThread(() -> view.languageItem.doClick());
        // Each Ask click sets its config property to SHOW, which the next update reads.
        waitFor("the Ask items", () -> "SHOW".equals(MasterTask.config.getProperty("Variant"))
                && "SHOW".equals(MasterTask.config.getProperty("Language")));

        send(GuiCommand.Types.PROGRAM);
        waitFor("the variant dialog", () -> mt.getVd().isVisible());
        onEventThread(() -> mt.getVd().selectAltAzRB.doClick());
        onEventThread(() -> mt.getVd().selectButton.doClick());
        waitFor("the language dialog", () -> mt.getLd().isVisible());
        onEventThread(() -> mt.getLd().selectAsianRB.doClick());
        onEventThread(() -> mt.getLd().selectButton.doClick());
        waitForStatus(MasterTask.getBasicViewBundle().getString("DEVICE_UPDATED"));
        String log = handControlLog();
        // By writePlusPackages' addresses, 30000 is APP_AAM and 51000 and 53000 are the second and
        // fourth Asian-bundle packages; 20000 is APP_GEM and 41000 is DB_6_de.
        assertTrue("AAM and the Asian bundle", log.contains("at 30000") && log.contains("at 51000") && log.contains("at 53000"));
        assertTrue("neither GEM nor German", !log.contains("at 20000") && !log.contains("at 41000"));

        send(GuiCommand.Types.PROGRAM);
        waitFor("the variant dialog", () -> mt.getVd().isVisible());
        // Closing by a window event rather than Select must abort the update.
        close(mt.getVd());
        waitFor("the error icon", () -> view.taskIconLabel.getIcon() != null);
        assertIcon("error.png");
        assertTrue(view.detailsArea.getText().contains("User aborted programming by closing Variant Dialog"));

        // This click turns the variant Ask off, so the next update shows only the language dialog.
        onEventThread(() -> view.variantItem.doClick());
        send(GuiCommand.Types.PROGRAM);
        waitFor("the language dialog", () -> mt.getLd().isVisible());
        close(mt.getLd());
        waitFor("the error icon", () -> view.taskIconLabel.getIcon() != null);
        assertTrue(view.detailsArea.getText().contains("User aborted programming by closing Language Dialog"));

        onEventThread(() -> view.languageItem.doClick());
        waitFor("the Ask items", () -> "AUTO".equals(MasterTask.config.getProperty("Language")));
        // Variant went back to AUTO with the earlier click, so only Language needed waiting for.
        assertEquals("AUTO", MasterTask.config.getProperty("Variant"));
    }

    private static void close(final JDialog dialog) throws Exception
    {
        onEventThread(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    }
}
