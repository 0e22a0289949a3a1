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
        // The path is relative to the working directory. It must exist, since listFiles() returns
        // null otherwise and collection.length would throw.
        final File directory = new File( "Packages/SS/");
        final File[] collection = directory.listFiles( MasterTask.cfmFileFilter );
        // The count is taken before installation and passed on to updateSsaCamera.
        final int collectionLength = collection.length;

        mt.installPackages( collection );
        mt.updateSsaCamera( collectionLength );

        return null;
    }
}
