package danger.internal;

/**
 * Integer helpers. Inside danger.internal this class hides java.lang.Math, so FloatNumber and
 * ListBox reach these methods by the simple name Math.
 */
public final class Math {

    /**
     * Returns value limited to the range low to high. The upper bound is applied last, so when
     * high is below low (for example high -1 on an empty list) the result is high.
     */
    public static int clamp(int value, int low, int high) {
        // For example, clamp(5, 0, 3) is 3 and clamp(5, 0, -1) is -1.
        return min(max(value, low), high);
    }

    public static int min(int a, int b) {
        return (a < b) ? a : b;
    }

    /**
     * Private because only clamp uses it.
     */
    private static int max(int a, int b) {
        return (a > b) ? a : b;
    }

    private Math() {
    }
}
