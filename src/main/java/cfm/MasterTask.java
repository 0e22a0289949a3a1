/*
 * Runs the application's single command loop. The window queues GuiCommands. run waits until
 * setBasicView has wired up the view, display, dialogs and serial link, and then executes commands
 * one at a time on its own thread. A seek blocks the loop until it ends. A package install hands
 * its progress to a monitor thread that ends by counting down the device's busy latch, and the
 * camera update waits on that latch. The static isUpdated and isCancelled flags are shared between
 * the loop, the monitor thread and the camera thread. When an exception escapes the loop,
 * uncaughtException reports it and starts a new loop thread on the same queue.
 */
package cfm;

import cfm.device.Device;
import cfm.device.PlusVersion;
import cfm.device.Version;
import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;
import cfm.portal.SerialHardwareLink;
import cfm.viewer.MultiViewer;
import cfm.viewer.NullViewer;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import util.ErrorCode;

/**
 * The command loop: takes the GuiCommands the window puts on its queue and carries them out one at
 * a time on its own thread. One instance, shared by the window, the programmers and the tasks.
 */
public class MasterTask implements Runnable, Thread.UncaughtExceptionHandler
{
    /**
     * The StarSense camera's address on the AUX bus.
     */
    static final int SSA_AUX_DEVICE = 0xB4;

    private static final Version cfmVersion = new PlusVersion(0x01000000);
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static MasterTask instance;

    /**
     * BasicView's resources; set by the Application before the window is made.
     */
    public static ResourceMap resourceMap;
    /**
     * Loaded from cfm.properties by the constructor. The window reads the Variant and Language
     * keys from it, and execute writes them.
     */
    public static final Properties config = new Properties();
    /**
     * Accepts only regular files whose name ends in ".cfm" in any case: "A.CFM" passes, while a
     * directory named "x.cfm" does not.
     */
    public static final FileFilter cfmFileFilter = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {
            return file.isFile() && file.getName().toLowerCase().endsWith(".cfm");
        }
    };
    /**
     * isUpdated becomes true only when a monitor thread sees every package loaded; isCancelled is
     * set by CANCEL and cleared by PROGRAM. Both are volatile because the monitor and camera
     * threads read them.
     */
    public static volatile boolean isUpdated = false;
    public static volatile boolean isCancelled = false;

    /**
     * Unbounded, so addCommand never blocks the event thread; commands run in the order they
     * arrive.
     */
    private final BlockingQueue<GuiCommand> commands = new LinkedBlockingQueue<GuiCommand>();
    /**
     * Released by setBasicView; run waits on it so execute never meets a null view or link.
     */
    private final CountDownLatch viewReady = new CountDownLatch(1);
    private final ResourceBundle basicViewBundle = MasterTask.getBasicViewBundle();
    /**
     * Holds seek and collection tasks so CANCEL can reach every task started so far.
     */
    private final ArrayList<MasterTask.Task> taskList = new ArrayList<MasterTask.Task>();
    /**
     * Replaced with the link's list after each seek.
     */
    private List<Device> deviceList = new ArrayList<Device>();
    private BasicView basicView;
    private MultiViewer display;
    private LanguageDialog ld;
    private VariantDialog vd;
    private SerialHardwareLink link;
    private volatile boolean workOffline = false;
    /**
     * 0 except while updateSsaCamera is installing camera packages.
     */
    private volatile int auxDevice = 0;
    /**
     * Starts false to match the NullViewer the link is given first.
     */
    private boolean packetTrace = false;

    /**
     * A command and the background task it started.
     */
    public static class Task
    {
        public final GuiCommand command;
        public final DeviceTask task;

        public Task(GuiCommand command, DeviceTask task)
        {
            this.command = command;
            this.task = task;
        }
    }

    private MasterTask()
    {
        // A missing or unreadable file is only logged, which leaves config empty so both menu
        // check items start unchecked.
        try (InputStream in = new FileInputStream("cfm.properties"))
        {
            config.load(in);
        }
        catch (IOException ex)
        {
            Logger.getLogger(MasterTask.class.getName()).log(Level.WARNING, "cfm.properties not read", ex);
        }
    }

    public static synchronized MasterTask getInstance()
    {
        if (instance == null)
        {
            instance = new MasterTask();
        }
        return instance;
    }

    /**
     * Called on the event thread once the window is made; the command loop starts after it.
     */
    void setBasicView(BasicView view)
    {
        // The display must exist before the link, which writes messages to it; the packet viewer
        // starts as NullViewer. countDown comes last so the loop sees every field set.
        basicView = view;
        display = new MultiViewer(view.getDetails());
        ld = new LanguageDialog(view);
        vd = new VariantDialog(view);
        link = new SerialHardwareLink(display, new NullViewer());
        viewReady.countDown();
    }

    public void addCommand(GuiCommand command)
    {
        commands.add(command);
    }

    @Override
    public void run()
    {
        try
        {
            viewReady.await();
            while (true)
            {
                // Blocks until a command arrives. Any exception other than an interrupt leaves run
                // and reaches the thread's uncaught handler.
                execute(commands.take());
            }
        }
        catch (InterruptedException ex)
        {
            // An interrupt ends the command loop for good.
            Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void execute(GuiCommand command) throws InterruptedException
    {
        switch (command.type)
        {
            case BUILD_DEVICE_LIST:
                // Both actions stay off during the seek; Update returns only through
                // notifyDeviceFound.
                basicView.enableSeekDevicesAction(false);
                basicView.enableUpdateAction(false);
                basicView.taskIconLabel.setIcon(null);
                basicView.taskTextLabel.setText(basicViewBundle.getString("SEEKING"));
                // A null task means no seek was started, but the device list is still read below.
                DeviceTask seek = link.buildDeviceList();
                if (seek != null)
                {
                    taskList.add(new Task(command, seek));
                    try
                    {
                        // Waits for the seek to finish, so commands queued meanwhile, CANCEL
                        // included, run only after it ends.
                        seek.get();
                    }
                    catch (ExecutionException ex)
                    {
                        // The failure is only shown; the list built so far is still used.
                        display.println(ex.getCause().toString());
                    }
                }
                deviceList = link.getDeviceList();
                // On a non-empty list the status is left as notifyDeviceFound set it.
                if (deviceList.isEmpty())
                {
                    basicView.taskTextLabel.setText(basicViewBundle.getString("NO_DEVICE_FOUND"));
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                }
                basicView.enableSeekDevicesAction(true);
                break;
            case PROGRAM:
                // Both flags are cleared first so an earlier cancel or success does not decide
                // this run.
                isCancelled = false;
                isUpdated = false;
                basicView.taskIconLabel.setIcon(null);
                deviceList.get(0).programDevice();
                break;
            case CANCEL:
                // The flag is set before the tasks are told, so a monitor thread that finishes now
                // reports the cancel. The list is copied so that changes to it during the loop do
                // not break the iteration.
                isCancelled = true;
                for (Task task : new ArrayList<Task>(taskList))
                {
                    task.task.cancel(false);
                }
                break;
            case WORK_OFFLINE:
            case WORK_ONLINE:
                // One assignment covers both menu states.
                workOffline = command.type == GuiCommand.Types.WORK_OFFLINE;
                break;
            case SET_VARIANT_VISIBLE:
            case SET_VARIANT_HIDE:
                // Only the in-memory config changes.
                config.setProperty("Variant", command.type == GuiCommand.Types.SET_VARIANT_VISIBLE ? "SHOW" : "AUTO");
                break;
            case SET_LANGUAGES_VISIBLE:
            case SET_LANGUAGES_HIDE:
                config.setProperty("Language", command.type == GuiCommand.Types.SET_LANGUAGES_VISIBLE ? "SHOW" : "AUTO");
                break;
            case READ_CORE:
                // identifier: start address, length (both hex) and the file, split by spaces
                String[] args = command.identifier.split(" ", 3);
                // For example, "8000 100 dumps/core a.bin" gives start 32768, length 256 and the
                // file "dumps/core a.bin", its space kept by the limit of 3.
                byte[] core = link.readCore(Integer.parseInt(args[0], 16), Integer.parseInt(args[1], 16));
                try
                {
                    // No data goes through the same failure message as a write error.
                    if (core == null)
                    {
                        throw new IOException("no data");
                    }
                    Files.write(Paths.get(args[2]), core);
                    basicView.taskTextLabel.setText(MessageFormat.format(basicViewBundle.getString("CORE_WRITTEN"), args[2]));
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("successIcon.icon"));
                }
                catch (IOException ex)
                {
                    display.println(ex.toString());
                    basicView.taskTextLabel.setText(basicViewBundle.getString("CORE_READ_FAILED"));
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                }
                break;
            case RESET_DEVICE:
                deviceList.get(0).reset((byte) 0);
                basicView.taskTextLabel.setText(basicViewBundle.getString("RESET_SENT"));
                break;
            case TOGGLE_PACKET_TRACE:
                packetTrace = !packetTrace;
                // Packet tracing is switched by swapping the link's second viewer between the
                // details display and one that shows nothing.
                link.setViewer(packetTrace ? display : new NullViewer());
                break;
            case TERMINATE:
                // The link is closed before the application exits.
                link.close();
                Application.getInstance().exit();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the exception and runs the command loop again on a new thread, so later commands are
     * still taken.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // The full stack trace goes to the details area and only the exception's text to the
        // status line.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        display.println(sw.toString());
        basicView.taskTextLabel.setText(e.toString());
        basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
        basicView.enableSeekDevicesAction(true);
        // Update is offered again only if a device is known.
        basicView.enableUpdateAction(!deviceList.isEmpty());
        // The new thread keeps the old name and this handler, so every later failure restarts the
        // loop too. Commands still on the queue are taken by the new thread.
        Thread thread = new Thread(this, t.getName());
        thread.setUncaughtExceptionHandler(this);
        thread.start();
    }

    /**
     * Loads the collection onto the first device. Progress and the outcome are shown by a monitor
     * thread, which counts down the device's busy latch at the end; a collection that does not
     * start counts it down at once.
     */
    public ErrorCode installPackages(final File[] collection)
    {
        // Every path that returns without starting the monitor thread counts this device's busy
        // latch down itself, so waiters such as the camera update are never left blocked. The
        // method returns null on every path.
        final Device device = deviceList.get(0);
        final int collectionLength = collection.length;
        if (collection.length < 1)
        {
            display.println("collection directory is empty- no packages to install");
            basicView.taskTextLabel.setText(basicViewBundle.getString("NO_PACKAGES_TO_INSTALL"));
            device.busy.countDown();
            return null;
        }

        // Retries every 250 ms for up to 10 seconds while loadCollection returns null.
        long time = System.currentTimeMillis();
        CollectionTask task;
        do
        {
            // Roughly 40 tries fit into the 10 seconds at 250 ms apart, fewer if loadCollection
            // itself is slow.
            task = device.loadCollection(collection);

            if (task!=null)
            {
                break;
            }

            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException ex)
            {
                display.println("Master Task interrupted waiting for collection to start");
                Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                device.busy.countDown();
                return null;
            }
        }while (System.currentTimeMillis() < time + 10 * 1000);

        if (task == null)
        {
            display.println("couldn't start collection operation");
            basicView.taskTextLabel.setText(basicViewBundle.getString("UNABLE_TO_LOAD_PACKAGES"));
            device.busy.countDown();
            return null;
        }
        // From here the update and seek actions stay disabled until the monitor thread re-enables
        // them.
        MasterTask.isUpdated = false;
        basicView.enableUpdateAction(false);
        basicView.enableSeekDevicesAction(false);

        // Recorded with no command so CANCEL also reaches this install.
        taskList.add(new MasterTask.Task(null, task));
        basicView.taskTextLabel.setText(basicViewBundle.getString("LOADING_PACKAGES"));
        
        final CollectionTask collectionTask = task;

        // reports progress of the collection task on the view until it finishes
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Polls the task every 150 ms until it is done.
                while (!collectionTask.isDone())
                {
                    int i = collectionTask.getIndex();

                    // The index is shown 1-based: index 2 of 5 packages reads "(3/5)" followed by
                    // that file's name.
                    String name = collection[i].getName();
                    basicView.taskTextLabel.setText(basicViewBundle.getString("LOADING_PACKAGES") 
                            +" ("+(i+1)+"/"+collectionLength+")  "+name);

                    try
                    {
                        Thread.sleep(150);
                    }
                    catch (InterruptedException ex)
                    {
                        Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                        display.println("collection update interrupted");
                        basicView.enableUpdateAction(true);
                        basicView.enableSeekDevicesAction(true);
                        device.busy.countDown();
                        return;
                    }
                }
                // Either the task's own cancellation or the Cancel flag counts as a cancel.
                if (collectionTask.isCancelled() || MasterTask.isCancelled)
                {
                    display.println("Update Cancelled");
                    basicView.taskTextLabel.setText(basicViewBundle.getString("UPDATE_CANCELLED"));
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                }
                else if (collectionTask.getIndex() < collectionLength)
                {
                    display.println("Update failed due to programming error or exception");
                    basicView.taskTextLabel.setText(basicViewBundle.getString("UPDATE_CANCELLED"));
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                }
                else
                {
                    basicView.taskTextLabel.setText(basicViewBundle.getString("DEVICE_UPDATED"));
                    // This flag lets the waiting camera update go ahead.
                    MasterTask.isUpdated = true;
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("successIcon.icon"));
                }
                // All three end cases restore both actions and release the busy latch.
                basicView.enableUpdateAction(true);
                basicView.enableSeekDevicesAction(true);
                device.busy.countDown();
            }
        }).start();

        return null;
    }

    /**
     * Updates the StarSense camera, the auxiliary device behind the hand control, from
     * Packages/SSA/, on a thread of its own so the command loop still takes Cancel. With
     * collectionLength above 0 it first waits for the hand control's install and goes on only if
     * that succeeded.
     */
    public void updateSsaCamera(final int collectionLength)
    {
        // listFiles gives null when the folder is missing or is not a directory.
        final File[] cameraFiles = new File("Packages/SSA/").listFiles(cfmFileFilter);
        if (cameraFiles == null || cameraFiles.length == 0)
        {
            display.println("no camera packages in Packages/SSA/");
            return;
        }
        final Device device = deviceList.get(0);
        // The hand control's latch is captured before it is replaced below, so the wait is on the
        // current install.
        final CountDownLatch handControlBusy = device.busy;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (collectionLength > 0)
                    {
                        handControlBusy.await();
                        // The camera goes ahead only after a successful, uncancelled hand-control
                        // install.
                        if (!isUpdated || isCancelled)
                        {
                            return;
                        }
                    }
                    display.println("updating the StarSense camera");
                    // getAuxDevice reports the camera address for the whole camera install, and 0
                    // again afterwards through the finally block.
                    auxDevice = SSA_AUX_DEVICE;
                    // A fresh latch makes installPackages count down this one, and the wait below
                    // then lasts until the camera install ends.
                    device.busy = new CountDownLatch(1);
                    installPackages(cameraFiles);
                    device.busy.await();
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                }
                finally
                {
                    auxDevice = 0;
                }
            }
        }, "SSA_Camera_Update").start();
    }

    /**
     * Names the hand control a seek found and enables Update. Called by SeekPlusTask.
     */
    public static void notifyDeviceFound()
    {
        MasterTask mt = getInstance();
        // Reads the link's list, because the deviceList field is only reassigned after the seek
        // returns.
        Device device = mt.link.getDeviceList().get(0);
        mt.basicView.taskTextLabel.setText(MessageFormat.format(getBasicViewBundle().getString("DEVICE_FOUND"),
                device.getName(), device.version));
        mt.basicView.taskIconLabel.setIcon(resourceMap.getIcon("successIcon.icon"));
        mt.basicView.enableUpdateAction(true);
    }

    public static ResourceBundle getBasicViewBundle()
    {
        return ResourceBundle.getBundle("cfm.resources.BasicView");
    }

    public static PropertyChangeListener getGui()
    {
        // Tasks send "progress" events to the window through this listener.
        return getInstance().basicView;
    }

    public static Version getCfmVersion()
    {
        return cfmVersion;
    }

    public BasicView getBasicView()
    {
        return basicView;
    }

    public MultiViewer getDisplay()
    {
        return display;
    }

    public List<Device> getDeviceList()
    {
        return deviceList;
    }

    public ArrayList<MasterTask.Task> getTaskList()
    {
        return taskList;
    }

    public LanguageDialog getLd()
    {
        return ld;
    }

    public VariantDialog getVd()
    {
        return vd;
    }

    public boolean isWorkOffline()
    {
        return workOffline;
    }

    public int getAuxDevice()
    {
        return auxDevice;
    }

    public void showVariantDialog()
    {
        // Cleared before showing, so that a true value afterwards means Select was pressed in this
        // showing.
        vd.selectButtonPressed = false;
        setVisible(vd, true);
    }

    public void hideVariantDialog()
    {
        setVisible(vd, false);
    }

    public void showLanguageDialog()
    {
        ld.selectButtonPressed = false;
        // Same reset as for the variant dialog.
        setVisible(ld, true);
    }

    public void hideLanguageDialog()
    {
        setVisible(ld, false);
    }

    /**
     * Shows or hides a window on the event thread and returns once that is done.
     */
    private static void setVisible(final Window window, final boolean visible)
    {
        try
        {
            // Blocks the caller until the event thread has changed the window's visibility.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    window.setVisible(visible);
                }
            });
        }
        catch (InterruptedException | InvocationTargetException ex)
        {
            // On an interrupt or an exception in the runnable, the error is only logged.
            Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
