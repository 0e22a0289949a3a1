package cfm;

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
            if (folder.isDirectory())
            {
                deletePackageFolder(dir);
            }
            folder.mkdirs();
        }
        MasterTask.config.setProperty("Variant", "AUTO");
        MasterTask.config.setProperty("Language", "AUTO");
        send(GuiCommand.Types.WORK_ONLINE);
        waitFor("online", () -> !mt.isWorkOffline());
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

    /**
     * Clears the status line, so what is waited for next is the command's outcome, then sends.
     */
    void send(GuiCommand.Types type) throws Exception
    {
        onEventThread(() -> {
            view.taskTextLabel.setText("");
            view.taskIconLabel.setIcon(null);
        });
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

    static void assertIcon(String name) throws Exception
    {
        waitFor("icon " + name, () -> view.taskIconLabel.getIcon() != null
                && ((ImageIcon) view.taskIconLabel.getIcon()).getDescription().endsWith(name));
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
     * Writes Packages/folder/name.cfm with an image of length bytes, counting up from the start
     * address's third byte; a BOOT package is a bootloader image.
     */
    static byte[] writePackage(String folder, String name, int startAddress, int length) throws IOException
    {
        byte[] image = new byte[length];
        for (int i = 0; i < image.length; i++)
        {
            image[i] = (byte) ((startAddress >> 12) + i);
        }
        Files.write(new File("Packages/" + folder, name + ".cfm").toPath(),
                cfm(0x01000000, startAddress, name.equals("BOOT") ? 1 : 0, image));
        return image;
    }

    /**
     * Writes the packages a Plus update looks for, each at an address of its own: BOOT 10000,
     * APP_GEM 20000, APP_AAM 30000, the alphabet bundle from 40000, the Asian one from 50000,
     * DB_4 60000 and DB_5 70000.
     */
    static void writePlusPackages() throws IOException
    {
        writePackage("Plus", "BOOT", 0x10000, 64);
        writePackage("Plus", "APP_GEM", 0x20000, 64);
        writePackage("Plus", "APP_AAM", 0x30000, 64);
        String[] alphabet = {"DB_6_en", "DB_6_de", "DB_6_fr", "DB_6_it", "DB_6_es", "DB_6_ru", "FONT_alpha"};
        for (int i = 0; i < alphabet.length; i++)
        {
            writePackage("Plus", alphabet[i], 0x40000 + 0x1000 * i, 64);
        }
        String[] asian = {"DB_6_zhs", "DB_6_ja", "FONT_ja", "FONT_zhs"};
        for (int i = 0; i < asian.length; i++)
        {
            writePackage("Plus", asian[i], 0x50000 + 0x1000 * i, 64);
        }
        writePackage("Plus", "DB_4", 0x60000, 64);
        writePackage("Plus", "DB_5", 0x70000, 64);
    }

    /**
     * Deletes Packages/folder with its packages; each test starts by making it again, empty.
     */
    static void deletePackageFolder(String folder)
    {
        File directory = new File("Packages", folder);
        for (File file : directory.listFiles())
        {
            file.delete();
        }
        directory.delete();
    }

    /**
     * Updates and waits for the outcome the window shows.
     */
    void update(String outcome) throws Exception
    {
        send(GuiCommand.Types.PROGRAM);
        waitForStatus(MasterTask.getBasicViewBundle().getString(outcome));
    }
}
