/*
 * Writes a DB_4 package with a broken CRC, then one that needs a newer program version, and runs
 * an offline update each time. Each run must end cancelled with an error icon, five attempts,
 * "Collection Halted" and the reason in the details area.
 */
package cfm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ProgramPlusTask's checks of a package file fail the package, and the collection halts after its
 * retries.
 */
public class ProgramPlusTaskTest extends JobTestSupport
{
    private String failedUpdate(byte[] file) throws Exception
    {
        onEventThread(() -> view.detailsArea.setText(""));
        Files.write(new File("Packages/Plus/DB_4.cfm").toPath(), file);
        update("UPDATE_CANCELLED");
        assertIcon("error.png");
        Thread.sleep(300);
        String details = view.detailsArea.getText();
        // The first try plus retries 1 to 4 makes five tries; no retry 5 may follow.
        assertTrue("five tries", details.contains("(retry 4)") && details.contains("Collection Halted"));
        assertFalse(details.contains("(retry 5)"));
        return details;
    }

    @Test
    public void badCrcOrTooNewPackageFailsAndTheCollectionHalts() throws Exception
    {
        startHandControl();
        seek();
        // Offline, the update goes ahead with DB_4 as the only file in the folder.
        send(GuiCommand.Types.WORK_OFFLINE);

        byte[] badCrc = cfm(0x01000000, 0x60000, 0, new byte[64]);
        // Byte 20 lies in the image after the 16-byte header, so flipping its low bit leaves the
        // stored CRC wrong.
        badCrc[20] ^= 1;
        assertTrue(failedUpdate(badCrc).contains("file's CRC does not match"));

        // The minimum version is one above what writePackage uses.
        byte[] tooNew = cfm(0x01000001, 0x60000, 0, new byte[64]);
        assertTrue(failedUpdate(tooNew).contains("CFM Version Violation"));
        assertFalse("nothing programmed", handControlLog().contains("PROGRAM"));
    }
}
