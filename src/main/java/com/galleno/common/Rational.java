package com.galleno.common;

/// <summary>
/// Rational number (fractional representation)
/// </summary>
public class Rational {
    /// <summary>
    /// Numerator
    /// </summary>
    public int Num;
    /// <summary>
    /// Denominator
    /// </summary>
    public int Den;

    public Rational() {
        Num = 0;
        Den = 0;
    }

    public Rational(double value) {
        fromDouble(value);
    }

    public Rational(int num) {
        Num = num;
        Den = 1;
    }

    public Rational(int num, int den) {
        int divisor = 1;
        // Reduction runs only when both parts are positive, so 6/4 becomes 3/2 while -6/4 stays
        // -6/4.
        if (num > 0 && den > 0) {
            divisor = gcd(num, den);
        }
        Num = num / divisor;
        Den = den / divisor;
    }

    public boolean equals(Rational _second) {
        return (Num == _second.Num) && (Den == _second.Den);
    }

    public boolean equals(Rational _second, double epsilon) {
        // Compares decimal values, so 1001/1000 and 1/1 match with epsilon 0.01 though their
        // fields differ.
        return Math.abs(ToDouble() - _second.ToDouble()) <= epsilon;
    }

    public Rational times(Rational c) {
        return new Rational(Num * c.Num, Den * c.Den);
    }

    public Rational divides(Rational c) {
        return new Rational(Num * c.Den, Den * c.Num);
    }

    @Override
    public Rational clone() {
        return new Rational(Num, Den);
    }

    public boolean IsNull() {
        return Num == 0 || Den == 0;
    }

    public double ToDouble() {
        return Den != 0 ? ((double) Num) / Den : 0;
    }

    private int gcd(int x, int y) {
        return y == 0 ? x : gcd(y, x % y);
    }

    private void fromDouble(double value) {
        final double eps = 0.01;
        final double eps1 = 0.1;
        final double epsk = 0.0000001;

        final int m = 1001;

        int i;
        int k = 0;
        double q;

        // for too small numbers return zero
        if ((value < 0.00000001)) {
            Num = 0;
            Den = 0;
            return;
        }

        // check, if value is near to integer value
        q = Math.abs(value - (int) Math.round(value));
        // Within 0.01 of a whole number the result is n/1, e.g. 29.995 gives 30/1.
        if (q < eps) {
            Num = (int) Math.round(value);
            Den = 1;
            return;
        }

        // value with frequently issued divisor 1001
        q = value * m;
        q = Math.abs(q - (int) Math.round(q));
        // e.g. 29.97 times 1001 is 29999.97, within 0.1 of 30000, so the result is 30000/1001.
        if (q < eps1) {
            Num = (int) Math.round(value * m);
            Den = m;
            return;
        }

        // default decomposition routine: scale by powers of ten until the product is close to an integer
        int d = 1;
        do {
            double q1 = d * value;
            // Ends when d*value is within d*1e-7 of an integer or after the eighth pass, so d
            // never exceeds 10^7; 2.5 stops at d=10.
            if (!(Math.abs(q1 - (int) Math.round(q1)) >= d * epsk) || ++k > 7)
                break;
            d *= 10;
        } while (true);

        // Reduces the scaled value over d, e.g. 25/10 becomes 5/2.
        i = gcd((int) Math.round(value * d), d);
        Num = (int) Math.round(value * d) / i;
        Den = d / i;
    }
}
