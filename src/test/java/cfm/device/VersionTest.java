/*
 * Checks that a version packs into one int, with major in the top byte and minor in the next, and
 * that PlusVersion keeps the build in the low 16 bits. It also checks that greaterThan orders
 * versions of either class by those packed numbers.
 */
package cfm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void packsMajorMinorAndBuild()
    {
        Version version = new PlusVersion(0x0102000A);
        assertEquals(1, version.major);
        assertEquals(2, version.minor);
        assertEquals(10, version.build);
        assertEquals("1.2.10", version.toString());
        assertEquals(0x02050000, new AuxVersion(2, 5).getVersion());
        assertEquals(0x02050000, new AuxVersion((byte) 2, (byte) 5).getVersion());
        // A minor of 0x104 keeps only its low byte, 4.
        assertEquals(4, new AuxVersion(1, 0x104).minor);
        // The short form takes major from its high byte and minor from its low byte, so 0x0205
        // prints as 2.5.
        assertEquals("2.5", new AuxVersion((short) 0x0205).toString());
    }

    @Test
    public void greaterThanComparesThePackedNumbers()
    {
        assertTrue(new PlusVersion(0x02000000).greaterThan(new PlusVersion(0x01FFFFFF)));
        assertTrue(new PlusVersion(0x01000001).greaterThan(new PlusVersion(0x01000000)));
        assertFalse(new PlusVersion(0x01000000).greaterThan(new PlusVersion(0x01000000)));
        // AuxVersion(1, 9) packs to 0x01090000, which is below 0x02000000, so it is not greater
        // than the PlusVersion.
        assertFalse(new AuxVersion(1, 9).greaterThan(new PlusVersion(0x02000000)));
    }
}
