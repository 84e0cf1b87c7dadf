/*
 * Stateless numeric helpers: clamping, power-of-two tests and rounding, angle normalisation, a
 * spiral index, and mapping between rotation degrees and ExifInterface orientation codes.
 */
package photo.view.hd.gallery.tool;

import android.media.ExifInterface;

public final class MathUtils {
    /**
     * Maps 0, 1, 2, 3, 4, 5 to 0, 1, -1, 2, -2, 3: odd i steps right, even i steps left, and each
     * pair reaches one step further out.
     */
    public static int spiralOffset(int i) {
        if (i == 0) {
            return 0;
        }
        int base = i - 1;
        return ((base / 2) + 1) * (base % 2 != 0 ? -1 : 1);
    }

    public static float normalizeAngle(float degree) {
        int times;
        if (degree == 0.0f) {
            return 0.0f;
        }
        float turns = degree / 360.0f;
        // Negative angles subtract one more whole turn than the truncated count: -90 gives times
        // -1 and result 270; 450 gives times 1 and 90; 360 and -360 both come to 360 and return 0.
        if (degree < 0.0f) {
            times = (int) (turns - 1.0f);
        } else if (degree <= 360.0f) {
            times = 0;
        } else {
            times = (int) turns;
        }
        float result = degree - (times * 360.0f);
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

    public static boolean isPowerOfTwo(int n) {
        // In two's complement -n & n keeps only the lowest set bit, which equals n only when a
        // single bit is set: 8 passes, 6 gives 2 and fails; 0 and Integer.MIN_VALUE also pass.
        return (-n & n) == n;
    }

    /**
     * Angles other than 0, 90, 180 and 270 map to ORIENTATION_NORMAL, the same value as 0.
     */
    public static int degreesToOrientation(float degree) {
        if (degree == 0.0f) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        if (degree == 90.0f) {
            return ExifInterface.ORIENTATION_ROTATE_90;
        }
        if (degree == 180.0f) {
            return ExifInterface.ORIENTATION_ROTATE_180;
        }
        if (degree == 270.0f) {
            return ExifInterface.ORIENTATION_ROTATE_270;
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    public static int nextPowerOfTwo(int n) {
        // Decrementing first keeps exact powers unchanged: 8 becomes 7, the shifts copy the
        // highest set bit into every lower bit, and +1 gives 8 again; 5 becomes 4, spreads to 7
        // and gives 8. An input of 0 gives 0.
        n--;
        n |= n >>> 16;
        n |= n >>> 8;
        n |= n >>> 4;
        n |= n >>> 2;
        return (n | (n >>> 1)) + 1;
    }

    /**
     * Inverse of degreesToOrientation. Any code other than the three rotations gives 0.
     */
    public static float orientationToDegrees(int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90.0f;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180.0f;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270.0f;
        }
        return 0.0f;
    }
}
