package app.unsigned;

import com.google.common.base.Preconditions;

public abstract class UnsignedLongs {

    /**
     * Flipping the top bit maps unsigned order onto signed order: 0 becomes Long.MIN_VALUE and -1
     * (2^64-1) becomes Long.MAX_VALUE.
     */
    public static int compareUnsigned(long a, long b) {
        return SignedLongs.compare(flipSign(a), flipSign(b));
    }

    /**
     * A zero divisor reaches a signed division and throws ArithmeticException.
     */
    public static long divideUnsigned(long dividend, long divisor) {
        if (divisor < 0L) { // i.e., divisor >= 2^63:
            if (compareUnsigned(dividend, divisor) < 0) {
                return 0L; // dividend < divisor
            } else {
                return 1L; // dividend >= divisor
            }
        }

        // Optimization - use signed division if dividend < 2^63
        if (dividend >= 0L) {
            return dividend / divisor;
        }

    /*
     * Otherwise, approximate the quotient, check, and correct if necessary.
     * Our approximation is guaranteed to be either exact or one less than the
     * correct value. This follows from fact that floor(floor(x)/i) == floor(x/i)
     * for any real x and integer i != 0. The proof is not quite trivial.
     */

        long quotient = ((dividend >>> 1) / divisor) << 1;
        // Wraps modulo 2^64 and still yields the true unsigned remainder, which is below 2 *
        // divisor, so one correction step suffices.
        long rem = dividend - quotient * divisor;
        return quotient + (compareUnsigned(rem, divisor) < 0 ? 0 : 1);
    }

    private static long flipSign(long a) {
        return a ^ 0x8000000000000000L;
    }

    public static String toUnsignedString(long l){
        return toUnsignedString(l, 10);
    }

    /**
     * A negative l is a value of 2^63 or more; in radix 2 it has exactly 64 digits, hence the
     * 64-char buffer.
     */
    public static String toUnsignedString(long l, int radix) {

        Preconditions.checkArgument(radix >= 2 && radix <= 36, "radix (%s) must be between Character.MIN_RADIX and Character.MAX_RADIX", radix);

        if (l == 0) {
            return "0";
        } else if (l > 0) {
            return Long.toString(l, radix);
        } else {
            char[] buf = new char[64];
            int i = buf.length;
            // For example radix 16 gives shift 4 and mask 15, one digit per nibble.
            if ((radix & (radix - 1)) == 0) {
                // Radix is a power of two so we can avoid division.
                int shift = Integer.numberOfTrailingZeros(radix);
                int mask = radix - 1;
                do {
                    buf[--i] = Character.forDigit(((int) l) & mask, radix);
                    l >>>= shift;
                } while (l != 0);
            } else {
                long quotient;
                // Halving both sides keeps floor(l / radix) and brings l below 2^63.
                if ((radix & 1) == 0) {
                    // Specialize for even radix
                    quotient = ((l >>> 1) / (radix >>> 1));
                } else {
                    // Do the divide
                    quotient = divideUnsigned(l, radix);
                }
                // After this first digit the quotient is below 2^63, so signed % and / are valid
                // in the loop.
                char digit = Character.forDigit((int) (l - (quotient * radix)), radix);
                buf[--i] = digit;
                l = quotient;
                while (l > 0) {
                    digit = Character.forDigit((int) (l % radix), radix);
                    buf[--i] = digit;
                    l = l / radix;
                }
            }
            return new String(buf, i, buf.length - i);
        }
    }
}
