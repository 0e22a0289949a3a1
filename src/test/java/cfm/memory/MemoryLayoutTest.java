/*
 * Checks how a layout maps a byte offset to its page index and page start, for equal pages and for
 * rows of page count and page size. It also checks that bad constructor arguments and out-of-range
 * offsets raise IllegalArgumentException. Each layout is an anonymous subclass that adds nothing.
 */
package cfm.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MemoryLayoutTest
{
    @Test
    public void evenPagesIndexAndStart()
    {
        MemoryLayout layout = new MemoryLayout(0x1000, 256, 1024) {};
        assertEquals(0, layout.getPageBoundary().length);
        // The 0x1000 first argument plays no part here: 700 / 256 gives page 2, which starts at
        // 512.
        assertEquals(2, layout.getPageIndex(700));
        assertEquals(512, layout.getPageStart(700));
        // The end offset 1024 is accepted and gives 4, one past the last page.
        assertEquals(4, layout.getPageIndex(1024));
    }

    @Test
    public void unevenPagesIndexAndStart()
    {
        MemoryLayout layout = new MemoryLayout(0, new int[][] {{2, 4096}, {1, 8192}}) {};
        assertEquals(-1, layout.pageSize);
        assertEquals(3, layout.pageCount);
        assertEquals(16384, layout.totalSize);
        assertArrayEquals(new int[] {0, 4096, 8192}, layout.getPageBoundary());
        assertEquals(0, layout.getPageIndex(4095));
        assertEquals(1, layout.getPageIndex(5000));
        assertEquals(4096, layout.getPageStart(5000));
        // In this layout the end offset 16384 falls in the last page, 2, unlike the even layout.
        assertEquals(2, layout.getPageIndex(16384));
        assertEquals(8192, layout.getPageStart(9000));
    }

    @Test
    public void eachRejectedArgument()
    {
        final MemoryLayout layout = new MemoryLayout(0, 256, 1024) {};
        Runnable[] rejected = {
            () -> new MemoryLayout(-1, 256, 1024) {},
            () -> new MemoryLayout(0, 300, 1000) {},
            () -> new MemoryLayout(-1, new int[][] {{1, 256}}) {},
            () -> new MemoryLayout(0, (int[][]) null) {},
            () -> new MemoryLayout(0, new int[0][]) {},
            () -> new MemoryLayout(0, new int[][] {{1, 256, 3}}) {},
            () -> new MemoryLayout(0, new int[][] {{0, 256}}) {},
            () -> new MemoryLayout(0, new int[][] {{2, 1 << 24}}) {},
            () -> layout.getPageIndex(-1),
            () -> layout.getPageIndex(1025),
        };
        // Any other exception type escapes the catch and fails the test.
        for (int i = 0; i < rejected.length; i++)
        {
            try
            {
                rejected[i].run();
                fail("accepted case " + i);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
