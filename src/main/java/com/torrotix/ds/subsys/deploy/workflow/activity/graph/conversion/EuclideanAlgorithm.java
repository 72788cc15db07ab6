/*
 * Greatest common divisor and least common multiple of two whole numbers by Euclid's algorithm,
 * as the table layout uses them to scale column widths. Signs are ignored; gcd(0, 0) is 0 and so
 * is any lcm with a zero.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

public final class EuclideanAlgorithm {

    private EuclideanAlgorithm() {
    }

    /**
     * For example gcd(12, 18) is 6.
     */
    public static long gcd(long a, long b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            long remainder = a % b;
            a = b;
            b = remainder;
        }
        return a;
    }

    /**
     * For example lcm(4, 6) is 12.
     *
     * @throws ArithmeticException if the result does not fit in a long
     */
    public static long lcm(long a, long b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        long divisor = gcd(a, b);
        return Math.abs(Math.multiplyExact(a / divisor, b));
    }
}
