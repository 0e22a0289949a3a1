/*
 * Version whose text form is major.minor.build and whose number is the stored version field.
 */
package cfm.device;

public class PlusVersion extends Version {

    public PlusVersion(int version) {
        super(version);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }

    @Override
    public int getVersion() {
        return version;
    }
}
