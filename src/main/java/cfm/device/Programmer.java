package cfm.device;

import util.ErrorCode;

/**
 * The way a device is updated; chosen when the device is found.
 */
public interface Programmer {

    public String getName();

    public ErrorCode program();
}
