/*
 * Drives TestSuite's static fixed-point slots. Three slots are allocated for each test and
 * released after it. Values are set, multiplied, raised and rooted in place, then read back as
 * integers.
 */
package lib;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The fixed-point arithmetic that TestSuite.run builds its score with. */
public class FixedPointTest {
    /**
     * JUnit makes a new instance for each test, so three slots are allocated per test; b and c are
     * the two slots after a, and setSlotTop(a) frees all three.
     */
    private final byte a = TestSuite.allocSlot((byte) 3);
    private final byte b = (byte) (a + 1);
    private final byte c = (byte) (a + 2);

    @After
    public void release() {
        TestSuite.setSlotTop(a);
    }

    @Test
    public void geometricMeanOfKnownValues() {
        TestSuite.setInt(a, 1);
        int[] values = {4, 9, 6, 100};
        for (int i = 0; i < values.length; i++) {
            TestSuite.setInt(b, values[i]);
            TestSuite.multiply(a, a, b);
        }
        // 4 * 9 * 6 * 100 = 21600, whose fourth root is 12.12
        TestSuite.root(a, a, (byte) 4);
        assertEquals(12, TestSuite.toInt(a));

        TestSuite.setInt(a, 10);
        TestSuite.setInt(b, 20);
        TestSuite.multiply(a, a, b);
        TestSuite.root(a, a, (byte) 2);
        // The square root of 10 × 20 = 200 is 14.14.
        assertEquals(14, TestSuite.toInt(a));
    }

    @Test
    public void oneStepWithDecimalsIsScaled() {
        // a step of 50734 with one decimal, as the 3D game test reports its frame rate
        TestSuite.setInt(a, 50734);
        // The assertions show c acting as about one tenth: 50734 becomes 5073, and its cube brings
        // 123456 down to 123.
        TestSuite.setScaled(c, 107374182, (short) 30);
        TestSuite.power(c, c, (byte) 1);
        TestSuite.multiply(a, a, c);
        assertEquals(5073, TestSuite.toInt(a));

        TestSuite.setInt(a, 123456);
        TestSuite.setScaled(c, 107374182, (short) 30);
        TestSuite.power(c, c, (byte) 3);
        TestSuite.multiply(a, a, c);
        assertEquals(123, TestSuite.toInt(a));
    }

    @Test
    public void largeProductsKeepTheirRoot() {
        TestSuite.setInt(a, 1);
        TestSuite.setInt(b, 2147483);
        // The product 2147483 × 50734 × 44821 is far beyond int range, so it must be held scaled
        // for its root to come out within 1.
        TestSuite.multiply(a, a, b);
        TestSuite.setInt(b, 50734);
        TestSuite.multiply(a, a, b);
        TestSuite.setInt(b, 44821);
        TestSuite.multiply(a, a, b);
        TestSuite.root(a, a, (byte) 3);
        // the cube root of 4.883e15
        assertEquals(169657, TestSuite.toInt(a), 1);
    }
}
