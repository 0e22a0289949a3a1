package cfm.device;

/**
 * Packed layout: major in bits 24 to 31, minor in bits 16 to 23 and build in the low 16 bits, so
 * 2.1.5 packs to 0x02010005.
 */
public abstract class Version {

    public final int version;
    public final int major;
    public final int minor;
    public final int build;


    Version(final int major, final int minor, final int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;

        // Nothing is masked here, so a build above 0xffff spills into the minor bits.
        version = (major << 24 | minor << 16 | build);
    }

    public Version(final int major, final int minor) {
        this.major = major;
        this.minor = minor;
        this.build = 0;

        version = (major << 24 | minor << 16);
    }


    /**
     * Construct a Version Object from a complete version number
     * @param ver a complete version number.  The most significant byte is
     * the Major version number, the next byte is the minor version number
     * and the least significant word is the build number.
     */
    Version(final int ver) {
        version = ver;
        // 0x0102000A splits into major 1, minor 2 and build 10.
        major = (ver >> 24) & 0xff;
        minor = (ver >> 16) & 0xff;
        build = ver & 0xffff;
    }

    /**
     * Construct a Version Object from a packed Major and Minor version Number
     * @param ver the major version number in the high byte and the minor
     * version number in the low byte
     */
    Version(final short ver) {
        // The packed short moves into the upper 16 bits, so it lines up with the layout of the int
        // constructors.
        version = ver << 16;
        major = (ver >> 8) & 0xff;
        minor = ver & 0xff;
        build = 0;
    }

    public boolean greaterThan(Version second) {
        // The comparison is signed, so a major of 0x80 or more makes a negative value that
        // compares lower than smaller majors.
        return version > second.getVersion();
    }

    @Override
    abstract public String toString();

    abstract public int getVersion();
}
