package cfm.device;

import cfm.BasicView;
import cfm.MasterTask;

import org.jdesktop.application.ResourceMap;

import util.ErrorCode;

/**
 * Talks to no device. MasterTask must already hold its instance and basic view when this is built,
 * since the fields read them at construction.
 */
public class SkyProdigyProgrammer implements Programmer {

    private final MasterTask mt = MasterTask.getInstance();
    private final ResourceMap resourceMap = MasterTask.resourceMap;
    private final BasicView basicView = mt.getBasicView();

    public SkyProdigyProgrammer() {
    }

    @Override
    public String getName() {
        return "SkyProdigy";
    }

    @Override
    public ErrorCode program() {
        //the sky prodigy is not updated; the user is just told that it is up to date

        basicView.taskTextLabel.setText("Your Hand control is up to date");
        // Marks the update done and returns null, which callers read as success.
        MasterTask.isUpdated = true;
        basicView.taskIconLabel.setIcon(resourceMap.getIcon("successIcon.icon"));
        return null;
    }
}
