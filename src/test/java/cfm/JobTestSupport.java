package cfm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crc.Crc16;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the program once per test JVM in its scratch working directory, as the README's start
 * command does, and a hand-control stand-in per test on a port of its own. The tests drive
 * MasterTask with the commands the window's controls send and read what the window shows.
 */
public abstract class JobTestSupport
{
    static final File ROOT = new File("../..").getAbsoluteFile();
    private static int nextPort = 20;
    static MasterTask mt;
    static BasicView view;

    Process handControl;
    File handControlLog;

    @Before
    public void startProgram() throws Exception
    {
        if (mt == null)
        {
            Files.write(new File("cfm.properties").toPath(), "Variant=AUTO\nLanguage=AUTO\n".getBytes());
            CelestronFirmwareManager.main(new String[0]);
            waitFor("the main window", () -> MasterTask.getInstance().getBasicView() != null
                    && MasterTask.getInstance().getBasicView().isShowing());
            mt = MasterTask.getInstance();
            view = mt.getBasicView();
        }
        for (String dir : new String[] {"Plus", "SS", "SSA"})
        {
            File folder = new File("Packages", dir);
            folder.mkdirs();
            for (File file : folder.listFiles())
            {
                file.delete();
            }
        }
        MasterTask.config.setProperty("Variant", "AUTO");
        MasterTask.config.setProperty("Language", "AUTO");
    }

    @After
    public void stopHandControl() throws Exception
    {
        if (handControl != null)
        {
            handControl.destroy();
            handControl.waitFor();
            handControl = null;
        }
    }

    /**
     * Starts stubs/hand-control on a new /dev/ttyS port with these options.
     */
    void startHandControl(String... options) throws Exception
    {
        int port = nextPort++;
        String[] command = new String[options.length + 3];
        command[0] = "stubs/hand-control";
        command[1] = "--port";
        command[2] = String.valueOf(port);
        System.arraycopy(options, 0, command, 3, options.length);
        handControlLog = File.createTempFile("hand-control", ".log");
        handControl = new ProcessBuilder(command).directory(ROOT).redirectErrorStream(true)
                .redirectOutput(handControlLog).start();
        waitFor("the stand-in", () -> handControlLog().contains("stand-in"));
    }

    String handControlLog() throws IOException
    {
        return new String(Files.readAllBytes(handControlLog.toPath()));
    }

    void send(GuiCommand.Types type)
    {
        mt.addCommand(new GuiCommand(null, type));
    }

    /**
     * Seeks and waits until the window names the hand control found.
     */
    void seek() throws Exception
    {
        send(GuiCommand.Types.BUILD_DEVICE_LIST);
        waitForStatus("Found ");
        waitFor("Seek Devices", () -> view.seekButton.isEnabled());
    }

    void waitForStatus(String start) throws Exception
    {
        waitFor("status \"" + start + "\"", () -> view.taskTextLabel.getText().startsWith(start));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + "; status: "
                        + (view == null ? "" : view.taskTextLabel.getText()));
            }
            Thread.sleep(50);
        }
    }

    static void onEventThread(Runnable runnable) throws Exception
    {
        SwingUtilities.invokeAndWait(runnable);
    }

    static void assertIcon(String name)
    {
        ImageIcon icon = (ImageIcon) view.taskIconLabel.getIcon();
        assertTrue("icon " + name, icon != null && icon.getDescription().endsWith(name));
    }

    /**
     * A .cfm package: header FF FF, CRC, minimum program version, start address, image type and
     * reserve bits, then the image. The CRC covers the file from byte 4 to its end.
     */
    static byte[] cfm(int minVersion, int startAddress, int imageType, byte[] image)
    {
        ByteBuffer file = ByteBuffer.allocate(16 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        file.putShort((short) -1).putShort((short) 0).putInt(minVersion).putInt(startAddress)
                .putShort((short) imageType).putShort((short) 0).put(image);
        byte[] bytes = file.array();
        file.putShort(2, new Crc16().computeCrc(bytes, 4, bytes.length - 4));
        return bytes;
    }

    /**
     * Writes a package with a 64-byte image of the given fill byte to Packages/folder/name.cfm.
     */
    static byte[] writePackage(String folder, String name, int startAddress, int fill) throws IOException
    {
        byte[] image = new byte[64];
        for (int i = 0; i < image.length; i++)
        {
            image[i] = (byte) (fill + i);
        }
        Files.write(new File("Packages/" + folder, name + ".cfm").toPath(), cfm(0x01000000, startAddress, 0, image));
        return image;
    }
}
