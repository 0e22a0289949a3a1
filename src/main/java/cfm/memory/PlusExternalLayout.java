package cfm.memory;

/**
 * Geometry of the external flash that holds the databases.
 */
public class PlusExternalLayout extends MemoryLayout {

    public PlusExternalLayout() {
        super(0x100000, 0x10000, 0x800000);
    }
}
