package cfm;

import org.jdesktop.application.Application;

public class CelestronFirmwareManager extends Application
{
    /**
     * Makes the main window on the event thread and shows it; MasterTask's loop waits for it.
     */
    protected void startup()
    {
        MasterTask.resourceMap = getContext().getResourceMap(BasicView.class);
        MasterTask mt = MasterTask.getInstance();
        BasicView view = new BasicView();
        mt.setBasicView(view);
        view.setVisible(true);
    }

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
