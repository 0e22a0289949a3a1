/*
 * Holds the fixed values used to talk to a PLUS device: update download folders, the one-byte
 * codes for message types, errors, request subtypes and passthrough subtypes, and the byte indices
 * where those codes sit in a message. PackageID pairs each package's database name with a number.
 * The PackageID arrays group those packages into sets. Variant reuses the database names of the
 * two application packages.
 */
package cfm.constant;

public class PlusConstants {

    public static final String newLine         = "\n";

    /**
     * Each package directory below is this root plus a subfolder name, so changing the root moves
     * them all; the beta root is written out separately and does not follow it.
     */
    public static final String UPDATES_URL_ROOT = "http://downloads.example/updates/CFM/";
    public static final String BETA_URL_ROOT    = "http://downloads.example/updates/CFM/beta/";
    public static final String CFM_UPDATE_DIRECTORY  = UPDATES_URL_ROOT + "CFM/";
    public static final String PLUS_PACKAGE_DIRECTORY = UPDATES_URL_ROOT + "Plus/";
    public static final String SS_PACKAGE_DIRECTORY   = UPDATES_URL_ROOT + "SS/";
    public static final String SSA_PACKAGE_DIRECTORY  = UPDATES_URL_ROOT + "SSA/";

    /*
     * Plus Message Type Codes
     */
    public static final byte MESS_TYPE_NULL = 0x00;
    public static final byte MESS_TYPE_DATA = 0x01;
    public static final byte MESS_TYPE_REQUEST = 0x02;
    public static final byte MESS_TYPE_READ = 0x04;
    public static final byte MESS_TYPE_PROGRAM = 0x05;
    public static final byte MESS_TYPE_ACKNOWLEDGE = 0x06;
    public static final byte MESS_TYPE_HUP = 0x07;
    public static final byte MESS_TYPE_ERROR = 0x08;
    public static final byte MESS_TYPE_RESET = 0x09;
    /*
     * Message ERROR Codes
     */
    public static final byte MESS_ERROR_CRC = 0x00;
    public static final byte MESS_ERROR_RANGE = 0x01;
    public static final byte MESS_ERROR_MODE = 0x02;
    public static final byte MESS_ERROR_COMMAND = 0x03;
    /*
     * Message Sub Type Codes
     */
    public static final byte MESS_REQUEST_STATUS = 0x00;
    /**
     * These subtypes go in the byte after a MESS_TYPE_REQUEST type byte; PlusDevice.executeCode,
     * for example, sends 0x02 then 0x07 followed by an address and a status byte.
     */
    public static final byte MESS_REQUEST_DATA = 0x01;
    public static final byte MESS_REQUEST_VERSION = 0x02;
    public static final byte MESS_REQUEST_BLOCKINFO = 0x03;
    public static final byte MESS_REQUEST_MIN_VERSION = 0x04;
    public static final byte MESS_REQUEST_SET_PKG_STATUS = 0x05;
    public static final byte MESS_REQUEST_SET_MODE = 0x06;
    public static final byte MESS_REQUEST_EXECUTE = 0x07;
    public static final byte MESS_REQUEST_PASSTHROUGH = 0x08;
    public static final byte MESS_REQUEST_BOOTINFO = 0x09;
    /*
     * Message Passthrough sub subtypes
     */
    public static final byte MESS_PASSTHROUGH_BAUD = 0x00;
    public static final byte MESS_PASSTHROUGH_TAKEDROP = 0x01;
    public static final byte MESS_PASSTHROUGH_RELEASEDROP = 0x02;
    public static final byte MESS_PASSTHROUGH_PCBAUD = 0x03;

    /*
     *Byte Array Positions
     */
    public static final byte MESS_LENGTH = 0;
    /**
     * The length field starts at index 0 and the type sits at index 2, so the length spans indices
     * 0 and 1, and up to seven parameter bytes follow at indices 3 to 9.
     */
    public static final byte MESS_TYPE = 2;
    public static final byte MESS_PARAM0 = 3;
    public static final byte MESS_PARAM1 = 4;
    public static final byte MESS_PARAM2 = 5;
    public static final byte MESS_PARAM3 = 6;
    public static final byte MESS_PARAM4 = 7;
    public static final byte MESS_PARAM5 = 8;
    public static final byte MESS_PARAM6 = 9;


    public static enum PackageID {

        /**
         * Numbers repeat across groups (1 for PLUS_UPDATER and PLUS_TEXT_EN, 2 for both
         * application packages), so dbNumber alone does not pick out a package;
         * PLUS_TEXT_FIRST_NON_ALPHABET and PLUS_TEXT_ZHS share both name and number.
         */
        PLUS_UPDATER("BOOT", 1),
        PLUS_GEM("APP_GEM", 2),
        PLUS_AAM("APP_AAM", 2),
        PLUS_TOC("TOC", 3),
        PLUS_LARGE_DB("DB_4", 4),
        PLUS_SMALL_DB("DB_5", 5),
        PLUS_FONT_ALPHA("FONT_alpha", 252),
        PLUS_FONT_JA("FONT_ja", 34),
        PLUS_FONT_ZHS("FONT_zhs", 32),
        PLUS_TEXT_EN("DB_6_en", 1),
        PLUS_TEXT_SP("DB_6_es", 2),
        PLUS_TEXT_FR("DB_6_fr", 3),
        PLUS_TEXT_DE("DB_6_de", 4),
        PLUS_TEXT_IT("DB_6_it", 5),
        PLUS_TEXT_RU("DB_6_ru", 6),
        PLUS_TEXT_FIRST_NON_ALPHABET("DB_6_zhs", 32),
        PLUS_TEXT_ZHS("DB_6_zhs", 32),
        PLUS_TEXT_ZHT("DB_6_zht", 33),
        PLUS_TEXT_JA("DB_6_ja", 34),
        PLUS_TEXT_KO("DB_6_ko", 35)
        ;

        public final int dbNumber;

        public final String dbName;

        private PackageID(String dbName, int dbNumber) {

            this.dbNumber = dbNumber;
            this.dbName = dbName;
        }
    }

    public static final PackageID[] PLUS_UPDATER =
    {
        PackageID.PLUS_UPDATER
    };
    public static final PackageID[] PLUS_APP_GEM =
    {
        PackageID.PLUS_GEM
    };
    public static final PackageID[] PLUS_APP_AAM =
    {
        PackageID.PLUS_AAM
    };
    public static final PackageID[] PLUS_NONLOCALIZED_BUNDLE =
    {
        PackageID.PLUS_LARGE_DB,
        PackageID.PLUS_SMALL_DB
    };
    /**
     * Six text databases plus the single alphabet font; the Asian bundle below also carries the
     * English text and alphabet font next to the Chinese and Japanese texts and fonts.
     */
    public static final PackageID[] ALPHABET_LANGUAGE_BUNDLE =
    {
        PackageID.PLUS_TEXT_EN,
        PackageID.PLUS_TEXT_DE,
        PackageID.PLUS_TEXT_FR,
        PackageID.PLUS_TEXT_IT,
        PackageID.PLUS_TEXT_SP,
        PackageID.PLUS_TEXT_RU,
        PackageID.PLUS_FONT_ALPHA
    };
    public static final PackageID[] ASIAN_LANGUAGE_BUNDLE =
    {
        PackageID.PLUS_TEXT_EN,
        PackageID.PLUS_TEXT_ZHS,
        PackageID.PLUS_TEXT_JA,
        PackageID.PLUS_FONT_ALPHA,
        PackageID.PLUS_FONT_JA,
        PackageID.PLUS_FONT_ZHS
    };

    public static enum Variant {

        /**
         * These names equal the dbName of PackageID.PLUS_GEM and PLUS_AAM, so a Variant can be
         * matched to its package by name.
         */
        GEM("APP_GEM"),
        AAM("APP_AAM");

        public final String dbName;

        private Variant(String dbName) {
            this.dbName = dbName;
        }
    }
}
