/*
 * Restarts the hand-control process with each platform or boot-version option, seeks, and reads
 * the name of the first device found.
 */
package cfm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * SeekPlusTask picks the programmer by the BootInfo platform, or by the version of an older
 * bootloader.
 */
public class SeekPlusTaskTest extends JobTestSupport
{
    private String found(String... options) throws Exception
    {
        stopHandControl();
        startHandControl(options);
        seek();
        return mt.getDeviceList().get(0).getName();
    }

    @Test
    public void programmerByPlatformOrOlderBootVersion() throws Exception
    {
        assertEquals("NexStar+", found("--platform", "plus"));
        assertEquals("StarSense", found("--platform", "ss"));
        assertEquals("SkyProdigy", found("--platform", "sl"));
        // Without --platform the boot version alone decides: 01070BF8 gives StarSense, while
        // 01070BF7, one less, gives NexStar+.
        assertEquals("SkyProdigy", found("--boot", "01010474"));
        assertEquals("StarSense", found("--boot", "01070BF8"));
        assertEquals("NexStar+", found("--boot", "01070BF7"));
        assertEquals("NexStar+", found("--boot", "01090CDA"));
    }
}
