package cfm.memory;

/**
 * A layout is either evenly paged (pageSize set, pageCount 0, empty boundary table) or unevenly
 * paged (pageSize -1, a boundary for every page).
 */
public abstract class MemoryLayout {

    public final long startAddress;
    public final int pageSize;
    public final int totalSize;
    public final int pageCount;

    private final int[] pageBoundary;

    /**
     * Parameterized Constructor for a memory layout that is evenly paged.
     *
     * @param address Logical address of memory. Cannot be negative.
     * @param size Size of the smallest erasable page in bytes. In a regular
     * memory layout, every page is the same size.
     * @param total Total amount of memory in bytes. Must be a multiple of
     * pageSize.
     */
    public MemoryLayout(long address, int size, int total) {
        if (address < 0) {
            throw new IllegalArgumentException("invalid start address");
        }
        
        // Compares the float ratio with the integer quotient, so total 1000 with size 300 is
        // rejected (3.33 against 3). A size of 0 throws ArithmeticException from the integer
        // division.
        if ((float)total/size != total/size) {
            throw new IllegalArgumentException("totalSize must be an integer multiple of pageSize);");
        }

        pageSize = size;
        totalSize = total;
        startAddress = address;

        pageCount = 0;
        pageBoundary = new int[0];
    }

    /**
     * Parameterized Constructor for a memory layout that is not evenly paged.
     *
     * @param address Logical address of memory. Cannot be negative.
     * @param pages A two-dimensional list that defines the page boundary.
     * position map. For each element: the first number in the pair is the number
     * of pages that fit into this region of memory. The second number is the
     * size of each of those pages within the region.
     */
    public MemoryLayout(long address, int[][] pages) {
        if (address < 0) {
            throw new IllegalArgumentException("invalid start address");
        }

        if (pages == null) {
            throw new IllegalArgumentException("invalid pages array (null)");
        }
        int pLength = pages.length;
        if (pLength < 1) {
            throw new IllegalArgumentException("invalid pages array (zero length)");
        }

        int pCount = 0;
        int total = 0;
        // first loop through to get total pageCount and size in order to be able to validate the pages array

        for (int i = 0; i < pLength; i++) {
            if(pages[i].length != 2 ) {
                throw new IllegalArgumentException("invalid pages array (invalid descriptor)");
            }
            pCount += pages[i][0];
            total += pages[i][0] * pages[i][1];
        }
        
        if(total < 1) {
            throw new IllegalArgumentException("invalid pages array (zero total)");
        }
        
        // The cap is 1 << 24 = 16,777,216 bytes.
        if (total > 1 << 24) {
            throw new IllegalArgumentException("Warning: memory greater than 16 MBytes");
        }
        
        startAddress = address;
        pageCount = pCount;
        totalSize = total;
        pageBoundary = new int[pageCount];

        // second loop to populate pageBoundary array
        pageSize = 0xFFFFFFFF;  // invalid value, but force by final
        int index = 0;
        total = 0;
        for (int i = 0; i < pLength; i++) {
            for (int j = 0; j < pages[i][0]; j++) {
                // Pages {{2,4096},{1,8192}} give boundaries 0, 4096 and 8192, with a total of
                // 16384.
                pageBoundary[index] = total;
                index++;
                total += pages[i][1];
            }
        }
        if (total != this.totalSize) {
            throw new IllegalArgumentException("Something doesn't add up");
        }
    }

    /**
     * Returns an integer array listing the start offset of every page. If
     * memory has regular page sizes, the array is empty.
     *
     * @return An array of integers, the length of which is the number of pages.
     * Every element is the offset at which that page starts.
     */
    public int[] getPageBoundary() {
        return pageBoundary.clone(); // make a defensive copy
    }

    /**
     * The address is an offset from zero, not from startAddress. The accepted range is 0 to
     * totalSize inclusive.
     */
    public int getPageIndex(int address) {
        // memory layout has addresses starting at zero
        if (address > this.totalSize || address < 0) {
            throw new IllegalArgumentException("address out of range");
        }

        if (pageSize == -1) { // a kludge to make the final work
            int i = 1;
            // With boundaries 0, 4096 and 8192, address 5000 gives page 1. Any address at or past
            // the last boundary gives the last page.
            for (; i < pageBoundary.length && pageBoundary[i] <= address; i++) {
                //looking for the first page that starts higher than address
            }
            return i - 1;

        } else {
            // With pageSize 256, address 700 is in page 2.
            return address / pageSize;
        }
    }

    public int getPageStart(int address) {
        if (pageSize == -1) { // a kludge to make the final work
            return pageBoundary[getPageIndex(address)];
        } else {
            // With pageSize 256, address 700 starts at 512.
            return pageSize * getPageIndex(address);
        }
    }
}
