package app.image;

/**
 * Small array helpers.
 */
class ArrayUtil {

    /**
     * Sorts the array in ascending order (insertion sort; the lists are short).
     */
    static void sort(int[] a) {
        for (int i = 1; i < a.length; i++) {
            int v = a[i];
            int j = i - 1;
            // A strict > leaves equal values in their order; arrays of zero or one element pass
            // through unchanged.
            for (; j >= 0 && a[j] > v; j--) {
                a[j + 1] = a[j];
            }
            a[j + 1] = v;
        }
    }
}
