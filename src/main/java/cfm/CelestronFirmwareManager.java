package cfm;

import org.jdesktop.application.Application;

public class CelestronFirmwareManager extends Application
{
    protected void startup()
    {}

    /**
     * Main method launching the application.
     */
    public static void main(String[] args)
    {
        launch(CelestronFirmwareManager.class, args);

        // MasterTask runs on its own named thread and also handles that thread's uncaught
        // exceptions.
        MasterTask mt = MasterTask.getInstance();
        Thread mtThread = new Thread(mt,"MasterTask_Thread");
        mtThread.setUncaughtExceptionHandler(mt);
        mtThread.start();
    }
}
