package cfm.device;

import cfm.MasterTask;

import java.io.File;

import util.ErrorCode;

public class SsProgrammer implements Programmer {
    
    public SsProgrammer(){
    }

    @Override
    public String getName() {
        return "StarSense";
    }

    @Override
    public ErrorCode program() {
        final MasterTask mt = MasterTask.getInstance();
        // The path is relative to the working directory. A missing folder gives no packages, since
        // listFiles() returns null for it.
        final File directory = new File( "Packages/SS/");
        final File[] listed = directory.listFiles( MasterTask.cfmFileFilter );
        final File[] collection = listed == null ? new File[0] : listed;

        mt.installPackages( collection );
        mt.updateSsaCamera( collection.length );

        return null;
    }
}
