package cfm.device;

import util.unsigned;

/**
 * Every constructor leaves build at 0, so toString() shows only major.minor.
 */
public class AuxVersion extends Version{

    /**
     * Construct a Version Object from a packed version number
     * @param version the major version number in the high byte and the
     * minor version number in the low byte.
     */
    public AuxVersion(short version){
        super(version);
    }
    
    /**
     * Construct a Version Object from a Major and Minor version Number
     * @param major Number of full rewrites or Ground-up re-designs with little 
     * or no code reuse
     * @param minor Number of Large Scale design Overhauls
     */
    public AuxVersion(byte major, byte minor){        
            // Major 2 and minor 5 pack to 0x0205, stored as 0x02050000. The sum is cast to short,
            // so a major of 0x80 or more sets the sign bit; Version(short) masks after shifting,
            // so major still reads 0 to 255.
            super((short) ((unsigned.toInt(major) << 8) + unsigned.toInt(minor)));
    }
    
    /**
     * Construct a Version Object from a Major and Minor version Number
     * @param major Number of full rewrites or Ground-up re-designs with little 
     * or no code reuse
     * @param minor Number of Large Scale design Overhauls
     */
    public AuxVersion(int major, int minor){        
            // Masks to one byte each, so (1, 0x104) gives minor 4.
            super(major & 0xff, minor & 0xff);
    }

    @Override
    public String toString() {
        return  major + "." + minor ; 
    }

    @Override
    public int getVersion() {
        return version;
    }

}
