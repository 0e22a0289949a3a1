package util;

public class Array {

    /**
     * Joins the arrays in order. Null arrays are skipped, so all null gives an empty array.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> T[] concatenateAll(T[]... arrays) {
        int length = 0;
        for (T[] array : arrays) {
            length += array == null ? 0 : array.length;
        }
        T[] result = (T[]) java.lang.reflect.Array.newInstance(arrays.getClass().getComponentType().getComponentType(), length);
        int position = 0;
        for (T[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, position, array.length);
                position += array.length;
            }
        }
        return result;
    }
}
