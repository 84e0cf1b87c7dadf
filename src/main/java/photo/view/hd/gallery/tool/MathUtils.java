package photo.view.hd.gallery.tool;

public final class MathUtils {
    /**
     * Maps 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2, alternating outward from zero.
     */
    public static int spiralOffset(int i) {
        if (i == 0) {
            return 0;
        }
        int base = i - 1;
        return ((base / 2) + 1) * (base % 2 != 0 ? -1 : 1);
    }

    /**
     * Brings any angle into [0, 360). For example, 450 gives 90, -90 gives 270, and 360 or -360
     * gives 0.
     */
    public static float normalizeAngle(float degree) {
        int times;
        if (degree == 0.0f) {
            return 0.0f;
        }
        float ret = degree;
        float temp = degree / 360.0f;
        if (ret < 0.0f) {
            // For negatives, one extra turn is subtracted, so -90 uses times = -1 and adds 360.
            times = (int) (temp - 1.0f);
        } else if (ret <= 360.0f) {
            times = 0;
        } else {
            times = (int) temp;
        }
        float result = ret - (((float) times) * 360.0f);
        // Exact multiples of 360 can land on 360 here, and they are folded to 0.
        if (result == 360.0f) {
            return 0.0f;
        }
        return result;
    }

    public static int clampInt(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        if (val > max) {
            return max;
        }
        return val;
    }

    public static long clampLong(long val, long min, long max) {
        if (val < min) {
            return min;
        }
        if (val <= max) {
            return val;
        }
        return max;
    }

    /**
     * This is also true for 0 and for Integer.MIN_VALUE.
     */
    public static boolean isPowerOfTwo(int param) {
        return (-param & param) == param;
    }

    /**
     * Angles other than 0, 90, 180 and 270 map to 1, the same value as 0.
     */
    public static int degreesToOrientation(float degree) {
        if (degree == 0.0f) {
            return 1;
        }
        if (degree == 90.0f) {
            return 6;
        }
        if (degree == 180.0f) {
            return 3;
        }
        if (degree == 270.0f) {
            return 8;
        }
        return 1;
    }

    /**
     * Smallest power of two that is at least n. For example, 5 gives 8, 8 stays 8, and 1 gives 1.
     * An input of 0 gives 0, and inputs above 2^30 wrap to Integer.MIN_VALUE.
     */
    public static int nextPowerOfTwo(int n) {
        int n2 = n - 1;
        int n3 = n2 | (n2 >>> 16);
        int n4 = n3 | (n3 >>> 8);
        int n5 = n4 | (n4 >>> 4);
        int n6 = n5 | (n5 >>> 2);
        return (n6 | (n6 >>> 1)) + 1;
    }

    /**
     * Inverse of degreesToOrientation. Any code other than 6, 3 or 8 gives 0.
     */
    public static float orientationToDegrees(int param) {
        if (param == 6) {
            return 90.0f;
        }
        if (param == 3) {
            return 180.0f;
        }
        if (param == 8) {
            return 270.0f;
        }
        return 0.0f;
    }
}
