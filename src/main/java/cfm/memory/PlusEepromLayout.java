package cfm.memory;

/**
 * Geometry of the settings EEPROM.
 */
public class PlusEepromLayout extends MemoryLayout {

    public PlusEepromLayout() {
        super(0, 256, 0x8000);
    }
}
