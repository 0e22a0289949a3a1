package cfm.memory;

/**
 * Geometry of the hand control's internal flash.
 */
public class PlusInternalLayout extends MemoryLayout {

    public PlusInternalLayout() {
        super(0, 4096, 0x80000);
    }
}
