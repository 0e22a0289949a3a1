/*
 * Checks PlusProgrammer's automatic choice of variant and language by poking app-info and TextDB
 * bytes into a fresh hand-control process, running a full update and reading which package
 * addresses were written. It also calls getPackageFiles directly with lists of files, online and
 * then offline, to see which file wins among names that match and when a missing package throws.
 */
package cfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfm.constant.PlusConstants;

import java.io.File;

import org.junit.Test;

/**
 * PlusProgrammer's AUTO choices of variant and language from the hand control's app info and
 * TextDB header, and how it picks package files.
 */
public class PlusProgrammerTest extends JobTestSupport
{
    /**
     * App info at 0x8000: bytes 0, 10 and 13; TextDB header at 0x120000: byte 3.
     */
    private String loadedWith(int byte0, int byte10, int byte13, int textDb) throws Exception
    {
        stopHandControl();
        // The app-info string puts byte0 at offset 0, nine zero bytes, byte10, two zero bytes,
        // then byte13; the TextDB string is three zero bytes and then byte 3.
        startHandControl("--poke", String.format("8000=%02X000000000000000000%02X0000%02X", byte0, byte10, byte13),
                "--poke", String.format("120000=000000%02X", textDb));
        seek();
        update("DEVICE_UPDATED");
        String log = handControlLog();
        // 20000 is APP_GEM, 30000 APP_AAM, 41000 DB_6_de of the alphabet bundle and 51000 DB_6_ja
        // of the Asian one, so a result reads like "AAM ASIAN".
        return (log.contains("at 20000") ? "GEM" : "") + (log.contains("at 30000") ? "AAM" : "")
                + (log.contains("at 41000") ? " ALPHABET" : "") + (log.contains("at 51000") ? " ASIAN" : "");
    }

    @Test
    public void autoPicksVariantAndLanguageFromTheHandControl() throws Exception
    {
        writePlusPackages();
        int japanese = PlusConstants.PackageID.PLUS_TEXT_JA.dbNumber;
        assertEquals("byte 10 = 20 and byte 0 = 0x66", "GEM ALPHABET", loadedWith(0x66, 20, 0x04, japanese));
        assertTrue("byte 10 = 20 reads no TextDB", !handControlLog().contains("at 120000"));
        assertEquals("byte 10 = 20, another byte 0", "AAM ALPHABET", loadedWith(0x65, 20, 0, japanese));
        assertEquals("byte 13 = 4, Japanese TextDB", "AAM ASIAN", loadedWith(0x66, 19, 0x04, japanese));
        // japanese + 1 is a different TextDB number, so the alphabet bundle is loaded.
        assertEquals("another byte 13 and TextDB", "GEM ALPHABET", loadedWith(0x66, 19, 0x05, japanese + 1));
    }

    @Test
    public void packageFilesTakeTheLastMatchAndMissingOnesFailOnlyOnline() throws Exception
    {
        PlusProgrammer programmer = new PlusProgrammer();
        File oldDb4 = new File("DB_4_1.cfm");
        File newDb4 = new File("DB_4_2.cfm");
        File db5 = new File("DB_5.cfm");
        File[] available = {oldDb4, newDb4, db5, new File("DB_6_en.cfm")};
        // Of the two DB_4 files the later one in the array is returned, and DB_6_en is dropped as
        // outside this bundle.
        assertArrayEquals(new File[] {newDb4, db5}, programmer.getPackageFiles(PlusConstants.PLUS_NONLOCALIZED_BUNDLE, available));
        try
        {
            // Online, a list with DB_4 but no DB_5 must throw IllegalArgumentException.
            programmer.getPackageFiles(PlusConstants.PLUS_NONLOCALIZED_BUNDLE, new File[] {oldDb4});
            fail("online, a missing package is an error");
        }
        catch (IllegalArgumentException expected)
        {
        }

        send(GuiCommand.Types.WORK_OFFLINE);
        waitFor("offline", () -> mt.isWorkOffline());
        // Offline, the same list gives back only what matched.
        assertArrayEquals(new File[] {oldDb4}, programmer.getPackageFiles(PlusConstants.PLUS_NONLOCALIZED_BUNDLE, new File[] {oldDb4}));
        // With nothing matching the updater bundle the result is null.
        assertNull(programmer.getPackageFiles(PlusConstants.PLUS_UPDATER, available));
    }
}
