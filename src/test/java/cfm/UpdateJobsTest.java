/*
 * Runs whole seek and update jobs through MasterTask against a hand-control process started per
 * test, and checks the status text, icon, buttons and the PROGRAM, DATA and REQUEST lines in the
 * process's log. It covers a Plus update in order, StarSense with its camera, an up-to-date
 * SkyProdigy, cancelling mid-package, and how missing packages fail online but are skipped
 * offline.
 */
package cfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cfm.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Finding the hand control, updating it, cancelling, offline and online.
 */
public class UpdateJobsTest extends JobTestSupport
{
    @Test
    public void seekNamesTheHandControlOrSaysNoneWasFound() throws Exception
    {
        startHandControl("--platform", "plus", "--boot", "02010005");
        seek();
        // The boot option 02010005 is shown as version 2.1.5.
        assertEquals("Found NexStar+ hand control, boot version 2.1.5", view.taskTextLabel.getText());
        assertTrue(view.updateButton.isEnabled());
        assertTrue(view.detailsArea.getText().contains("ttyS"));

        // With the process stopped, the next seek must find no device and disable Update.
        stopHandControl();
        send(GuiCommand.Types.BUILD_DEVICE_LIST);
        waitForStatus(MasterTask.getBasicViewBundle().getString("NO_DEVICE_FOUND"));
        waitFor("Seek Devices", () -> view.seekButton.isEnabled());
        assertIcon("error.png");
        assertFalse(view.updateButton.isEnabled());
        assertTrue(mt.getDeviceList().isEmpty());
    }

    @Test
    public void updatesPlusHandControlWithAllPackagesInOrder() throws Exception
    {
        startHandControl("--platform", "plus");
        seek();
        writePlusPackages();
        // BOOT is rewritten at 100 bytes, replacing the 64-byte one that writePlusPackages wrote.
        byte[] boot = writePackage("Plus", "BOOT", 0x10000, 100);
        // a last data packet of 8 bytes: the progress must count only the bytes sent
        byte[] db5 = writePackage("Plus", "DB_5", 0x70000, 264);

        update("DEVICE_UPDATED");
        assertIcon("success.png");
        assertTrue(view.seekButton.isEnabled() && view.updateButton.isEnabled());
        waitFor("the full progress bar", () -> view.progressBar.getValue() == 100);

        String log = handControlLog();
        // Split gives one more part than matches; 11 is BOOT, APP_GEM, the seven alphabet-bundle
        // packages, DB_4 and DB_5.
        assertEquals("11 packages", 11, log.split("PROGRAM ").length - 1);
        // 264 bytes is 256 + 8, so DB_5 goes as one packet at 70000 and one at 70100.
        assertEquals("DB_5 in two packets, once each", 2, log.split("DATA 256 bytes at 70000|DATA 8 bytes at 70100").length - 1);
        // The 100-byte boot image is programmed as 104 bytes, padded to the write size.
        int bootAt = log.indexOf("PROGRAM 104 bytes at 10000");
        int appAt = log.indexOf("PROGRAM 64 bytes at 20000");
        // Order is boot, app, the alphabet bundle from 40000 to 46000, DB_4, then DB_5.
        assertTrue(bootAt >= 0 && bootAt < appAt && appAt < log.indexOf("at 40000") && log.indexOf("at 46000") < log.indexOf("at 60000")
                && log.indexOf("at 60000") < log.indexOf("at 70000"));
        assertFalse("no AAM, no Asian", log.contains("at 30000") || log.contains("at 50000"));
        // the new bootloader is started 16 bytes past its start address, then asked its version
        int restart = log.indexOf("REQUEST Execute at 10010");
        // The Version request must fall after the restart and before the app is programmed.
        assertTrue(restart > bootAt && log.indexOf("REQUEST Version", restart) < appAt);

        Device device = mt.getDeviceList().get(0);
        byte[] image = device.read(0x10000, 104);
        assertArrayEquals(boot, Arrays.copyOf(image, 100));
        assertArrayEquals("padded to the write size", new byte[4], Arrays.copyOfRange(image, 100, 104));
        assertArrayEquals(db5, device.read(0x70000, 264));
    }

    @Test
    public void updatesStarSenseHandControlThenItsCamera() throws Exception
    {
        startHandControl("--platform", "ss");
        seek();
        assertEquals("StarSense", mt.getDeviceList().get(0).getName());
        writePackage("SS", "SS_HC_1", 0x20000, 64);
        writePackage("SS", "SS_HC_2", 0x30000, 64);
        byte[] camera = writePackage("SSA", "SSA_CAM", 0x40000, 256);

        send(GuiCommand.Types.PROGRAM);
        // Polls for three things together: the camera image programmed, the DEVICE_UPDATED status
        // and an aux device of 0.
        waitFor("the camera update", () -> handControlLog().contains("PROGRAM 256 bytes at 40000")
                && view.taskTextLabel.getText().equals(MasterTask.getBasicViewBundle().getString("DEVICE_UPDATED"))
                && mt.getAuxDevice() == 0);
        String log = handControlLog();
        assertTrue(log.indexOf("at 20000") < log.indexOf("at 30000") && log.indexOf("at 30000") < log.indexOf("at 40000"));
        assertTrue("hand control packets as the block info says", log.contains("DATA 64 bytes at 20000"));
        // The 256-byte camera image goes as two 128-byte packets, at 40000 and 40080.
        assertTrue("camera packets of 128 bytes", log.contains("DATA 128 bytes at 40000") && log.contains("DATA 128 bytes at 40080"));
        assertIcon("success.png");
        assertArrayEquals(camera, mt.getDeviceList().get(0).read(0x40000, 256));

        // With both folders gone, an update has nothing to install.
        deletePackageFolder("SS");
        deletePackageFolder("SSA");
        update("NO_PACKAGES_TO_INSTALL");
    }

    @Test
    public void skyProdigyIsUpToDateAndGetsNothing() throws Exception
    {
        startHandControl("--platform", "sl");
        seek();
        send(GuiCommand.Types.PROGRAM);
        waitForStatus("Your Hand control is up to date");
        assertIcon("success.png");
        assertFalse(handControlLog().contains("PROGRAM"));
    }

    @Test
    public void cancelStopsARunningUpdate() throws Exception
    {
        final List<Throwable> uncaught = new ArrayList<Throwable>();
        // Collects exceptions left uncaught on any thread during the cancel; the handler is reset
        // to null at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        startHandControl("--platform", "plus");
        seek();
        writePlusPackages();
        // A DB_4 of 0x100000 bytes keeps the update busy long enough for the cancel to land
        // mid-package.
        writePackage("Plus", "DB_4", 0x100000, 0x100000);

        send(GuiCommand.Types.PROGRAM);
        waitFor("the large package", () -> handControlLog().contains("DATA 256 bytes at 101000"));
        send(GuiCommand.Types.CANCEL);
        waitForStatus(MasterTask.getBasicViewBundle().getString("UPDATE_CANCELLED"));
        assertIcon("error.png");
        waitFor("Seek and Update", () -> view.seekButton.isEnabled() && view.updateButton.isEnabled());
        waitFor("the package task to stop", () -> !mt.getDeviceList().get(0).getLink().isConnected());
        Thread.sleep(500);
        // DB_5 at 70000 comes after DB_4, so none of it may be sent.
        assertFalse("DB_5 never sent", handControlLog().contains("at 70000"));
        assertTrue(uncaught.toString(), uncaught.isEmpty());
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void onlineMissingPackageIsAnErrorOfflineLoadsWhatMatched() throws Exception
    {
        startHandControl("--platform", "plus");
        seek();
        writePackage("Plus", "BOOT", 0x10000, 64);
        writePackage("Plus", "DB_4", 0x60000, 64);

        send(GuiCommand.Types.PROGRAM);
        // Only BOOT and DB_4 exist, so online the missing DB_5 ends the update with this message.
        waitForStatus("java.lang.IllegalArgumentException: Required package:DB_5");
        assertIcon("error.png");

        send(GuiCommand.Types.WORK_OFFLINE);
        update("DEVICE_UPDATED");
        String log = handControlLog();
        // Offline, only the two packages found are programmed.
        assertEquals(2, log.split("PROGRAM ").length - 1);
        assertTrue(log.contains("at 10000") && log.contains("at 60000"));

        send(GuiCommand.Types.WORK_ONLINE);
        send(GuiCommand.Types.PROGRAM);
        // Back online, the same missing package fails again.
        waitForStatus("java.lang.IllegalArgumentException");

        deletePackageFolder("Plus");
        send(GuiCommand.Types.PROGRAM);
        // With the Plus folder deleted, DB_4 is the package reported missing.
        waitForStatus("java.lang.IllegalArgumentException: Required package:DB_4");
    }
}
