/*
 * Loads each package file of a collection in order through the device, waiting on each load task
 * before starting the next. A failed package is retried in place by stepping the loop index back.
 * Success returns null. Interruption, cancellation, or a package that keeps failing returns an
 * ErrorCode. getIndex and getLength report how far the loop has got.
 */
package cfm.device.task;

import cfm.device.Device;

import java.io.File;

import util.ErrorCode;

public class CollectionTask extends DeviceTask<ErrorCode, Integer> {

    private final File[] collection;
    private final Device device;
    private final int length;
    /**
     * Kept as a field so getIndex reports the package now loading; stepping it back makes the loop
     * reload the same file.
     */
    private int i;

    public CollectionTask(Device device, File[] collection) {
        this.collection = collection;
        this.device = device;
        this.display = device.getDisplay();
        this.link = device.getLink();
        this.length = collection.length;
    }

    @Override
    public ErrorCode doInBackground() {
        error = new ErrorCode();
        int retry = 0;

        for (i = 0; i < length; i++) {
            display.println("LOADING PACAKGE: " + (i + 1) + " of " + length + " :" + collection[i] + (retry == 0 ? "" : "(retry " + retry + ")"));
            DeviceTask task = device.loadPackage(collection[i]);
            // Polls every 100 ms until the load task's done() has set finished, checking for
            // cancellation between sleeps.
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    display.println("Collection Load Package operation interrupted");
                    return new ErrorCode("Collection Task Interrupted");
                }
                if (isCancelled()) {
                    task.cancel(true);
                    display.println("Collection loading cancelled by user");
                    return new ErrorCode("Collection loading cancelled by user");
                }
            } while (!task.isFinished());
            // A package gets at most five attempts: failures at retry 0 to 3 step i back, and a
            // failure at retry 4 halts with every gathered failure report.
            if (task.error != null) {
                error.add(task.error);
                if (retry >= 4) {
                    error.add("Collection Halted because a program operation failed.");
                    return error;
                } else {
                    display.println("Pkg Load failure.  retry:" + retry + "  " + task.error);
                    retry++;
                    error.add("retry attempt " + retry + ".");
                    i--;
                }
            } else {
                // A success resets the count, so each package gets its own five attempts; earlier
                // retry reports stay in error and are returned only if a later package halts.
                retry = 0;
            }
        }
        return null;
    }

    public int getIndex() {
        return i;
    }

    public int getLength() {
        return length;
    }
}
