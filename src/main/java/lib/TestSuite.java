/*
 * Runs a group of tests built from the configured "Tests" list and combines their scores into one
 * Measurement. activate() acquires each test from ModulePool. run() executes the tests in order,
 * multiplies the scaled step values of those counted in the score, takes the geometric mean and
 * applies ScoreMultiplier, and destroy() hands the tests back to the pool. The arithmetic runs on
 * a small software floating-point engine kept in static arrays: each of 16 slots holds a mantissa
 * normalized to 56 significant bits, a binary exponent and a sign, with value mantissa / 2^55 *
 * 2^exponent. Slots are taken and released like a stack through allocSlot() and setSlotTop(), and
 * this shared static state has no guard, so only one calculation can run at a time.
 */
package lib;

import javax.microedition.lcdui.Displayable;

import unnamed.SPMarkMIDlet;

public class TestSuite
extends Test
{

    /**
     * Deactivates this suite and all of its tests
     */
    public final void deactivate()
    {
        // Stops the suite itself first, then each created test. Clearing currentTest stops
        // getDisplay() and setState() from reaching a test.
        super.deactivate();
        this.currentTest = null;
        if (this.tests != null)
        {
            for (int i = 0; i < this.tests.length; i++)
            {
                Test test;
                if ((test = this.tests[i]) != null)
                    test.deactivate();
            }
        }
    }

    public final void destroy()
    {
        super.destroy();
        this.currentTest = null;
        if (this.tests != null)
        {
            for (int i = 0; i < this.tests.length; i++)
            {
                Test test;
                if ((test = this.tests[i]) != null)
                {
                    // Each entry is cleared before its release, so the array never holds a test
                    // already returned to the pool.
                    this.tests[i] = null;
                    ModulePool.releaseModule(test);
                }
            }
        }
        this.tests = null;
    }

    /**
     * Creates the tests listed in the configuration
     */
    public final void activate()
    {
        super.activate();
        final String[] paths;
        // One test is created per entry in the "Tests" list, in list order, which is also the
        // order run() uses.
        paths = this.props.getList("Tests");
        final Test[] tests;
        tests = new Test[paths.length];
        for (int i = 0; i < paths.length; i++)
        {
            tests[i] = (Test) ModulePool.acquireModule(this.midlet, paths[i], this.context,
                    true);
        }
        // tests is assigned only after every entry is filled.
        this.tests = tests;
    }

    /**
     * Runs all tests and combines their results into one score
     */
    public final void run()
    {
        if (!checkRequirements())
            return;

        // Flag 8 marks the result as complete. It starts set and is cleared by any skipped,
        // incomplete or interrupted test below.
        byte flags = 8;

        final byte total;
        final byte step;
        final byte multiplier;
        {
            byte first;
            // Takes three slots: total is the running product, step holds the current test's value
            // and multiplier is a scratch factor. total starts at 1 so the first product equals
            // the first value.
            first = allocSlot((byte) 3);
            total = first++;
            step = first++;
            multiplier = first++;
            setInt(total, 1);
        }
        byte steps;
        steps = 0;
        notifyStarted();
        // Stops early once the suite's state has a bit above 0x1f set, as setState() does for stop
        // and error states.
        for (int i = 0; i < (this.tests.length) &&
                    ((this.state & ~0x1f) == 0); i++)
        {
            this.currentTest = this.tests[i];

            if (!this.currentTest.checkRequirements())
            {
                /**
                 * A skipped test that counts toward the score leaves the
                 * total incomplete, so flag 8 is cleared
                 */
                if (this.currentTest.isIncludedInScore())
                    flags &= ~8;
            }
            else
            {
                try
                {
                    this.currentTest.run();
                }
                catch (final Throwable t)
                {
                    // A failing test gives the whole suite a state above 0x1f, which ends the loop
                    // and later clears flag 8.
                    this.state = -0x80;
                }
                setStateValue(this.currentTest.state);
                Measurement testStep;
                if ((testStep = this.currentTest.getStep()) != null)
                {
                    if (this.currentTest.isIncludedInScore())
                    {
                        // A counted step without flag 8 makes the suite result incomplete and adds
                        // nothing to the product.
                        if ((testStep.flags & 8) == 0)
                            flags &= ~8;
                        else
                        {
                            final Measurement[] substeps;
                            substeps = this.currentTest.getSteps();
                            int stepCount;
                            stepCount = 1;
                            if (substeps != null)
                                stepCount += substeps.length;
                            for (int k = 0; k < stepCount; k++)
                            {
                                Measurement substep;
                                // Index 0 is the main step and 1 onward are the substeps, which is
                                // why stepCount is the substep count plus one.
                                substep = 0 == k ? testStep
                                        : substeps[k - 1];
                                if ((substep.flags & 0x20) != 0)
                                {
                                    // propagate flag 0x20 of any step
                                    flags |= 0x20;
                                }
                            }

                            // scale the step value by 0.1^decimals
                            setInt(step, testStep.value);

                            // Example: value 1234 with decimals 2 becomes 1234 * 0.1^2 = 12.34
                            // before it joins the product.
                            if (testStep.decimals >= 0)
                            {
                                setScaled(multiplier, 107374182,(short) 30); // 0.1 as 107374182 / 2^30
                                // power() may read and write the same slot, since it copies the
                                // base into its own slot first.
                                power(multiplier, multiplier,testStep.decimals);
                                multiply(step, step,multiplier);
                            }
                            
                            multiply(total, total, step);
                            // steps counts only the values that entered the product, which is the
                            // root degree used below.
                            steps++;
                        }
                    }
                }
            }
        }
        if ((this.state & ~0x1f) != 0)
        {
            /**
             * The run was interrupted, so the total is not valid
             */
            flags &= ~8;
        }

        // A set 0x20 state bit is reported as flag 0x40 of the result.
        if ((this.state & 0x20) != 0)
            flags |= 0x40;

        // root takes the steps-th root, so the product of n values becomes their geometric mean.
        // Example: 4 and 9 give sqrt(36) = 6. With one step the value is used as is.
        if (steps > 1)
        {
            // geometric mean of the steps
            root(total, total,steps);
        }

        // multiplier is reused here for the configured factor, which defaults to 1. toInt() then
        // drops any fraction, so a mean of 6.9 with factor 1 yields 6.
        setInt(multiplier, this.props.getInt("ScoreMultiplier", 1));
        multiply(total, total, multiplier);

        final int totalValue;
        totalValue = toInt(total);            

        // Unit 1 has an empty label, and the 0x08, 0x20 and 0x40 bits keep flags positive.
        // appendTo() therefore prints the plain integer with no division and no unit.
        this.currentStep = new Measurement(this.context.getResultId(getSubTestName()), totalValue,(byte) 0,
                (byte) 0, (byte) 1,
                flags, 0L, 1);

        // Releases the three slots taken at the start, which also frees anything root() or power()
        // left above them.
        setSlotTop(total);
        notifyFinished();
    }

    protected Test[] tests;

    public final String getSubTestName()
    {
        return new StringBuffer().append("TestSuite").append(super.getSubTestName()).toString();
    }

    public final void setState(final byte state)
    {
        this.state = state;
        // Plain state changes stay on the suite. Only stop or error states, above 0x1f, are passed
        // to the running test, read once since the run may clear it meanwhile.
        final Test current = this.currentTest;
        if ((this.state & ~0x1f) != 0 && current != null)
            current.setState(state);
    }

    public final void setMarkMidlet(final SPMarkMIDlet midlet)
    {
        // Passes the MIDlet on to every test. The loop reads tests.length, so activate() must have
        // created the tests first.
        super.setMarkMidlet(midlet);

        for (int i = 0; i < this.tests.length; i++)
        {
            this.tests[i].setMarkMidlet(midlet);
        }
    }

    public final Test[] getTests()
    {
        final Test[] retVal;
        retVal = new Test[this.tests.length];
        // Returns a copy of the array, so callers cannot replace the suite's entries, though they
        // share the Test objects.
        System.arraycopy(this.tests, 0, retVal, 0, this.tests.length);
        return retVal;
    }

    public final Displayable getDisplay()
    {
        // currentTest is read once so the null check and the call use the same test even if the
        // run moves on.
        final Test current = this.currentTest;
        if (current == null) return null;
        return current.getDisplay();
    }

    public final int getCategoryNumber()
    {
        // Read from configuration on each call. 0 here and "Unknown" below are the defaults when
        // the keys are absent.
        return this.props.getInt("CategoryNumber", 0);
    }

    public final String getCategoryName()
    {
        return this.props.getString("CategoryName", "Unknown");
    }

    /**
     * volatile so a test switched in by run() is seen by setState() and getDisplay() on other
     * threads.
     */
    protected volatile Test currentTest;

    /**
     * Index of the first free slot; slots below it are in use.
     */
    private static byte slotTop;
    private static final long[] mantissas;
    private static final short[] exponents;
    private static final boolean[] signs;
    static
    {
        slotTop = 0;
        mantissas = new long[16];
        exponents = new short[16];
        signs = new boolean[16];
    }

    public static final byte allocSlot(byte slots)
    {
        // The check uses >=, so at most 15 slots can be held at once. Nested helpers such as
        // root, which calls power, add to this depth.
        if (slotTop + slots >= 16) throw new ArrayIndexOutOfBoundsException();
        byte ret = slotTop;
        slotTop += slots;
        return ret;
    }
        
    /**
     * Releases every slot from slotId up; callers pass the first index they got from allocSlot().
     * Only 0 to 15 are accepted.
     */
    public static final void setSlotTop(byte slotId)
    {
        if (slotId >= 16 || slotId < 0) throw new ArrayIndexOutOfBoundsException();
        slotTop = slotId;
    }

    /**
     * Returns the number of significant bits of l
     */
    public static final byte countSignificantBits(long l)
    {
        byte added = 0;

        if (l == 0)
            return 0;

        // Moves upward in 16-bit steps until the mask no longer overlaps l, then steps back and
        // repeats with 4 bits and then 1 bit. For example, 0xFF gives 8, 1 gives 1, and any
        // negative value gives 64.
        byte bits  = 16;
        long mask = -1L;

        for (;;)
        {
            while (added < 64)
            {
                 mask <<= bits;
                 byte oldAdded = added;
                 added += bits;

                 if ((mask & l) == 0L)
                 {
                    if (bits == 1) { return (byte) (oldAdded+1);  }
                    mask = -1L;
                    if (added > 0)  mask <<= (added -= bits);
                    bits = (byte)(bits >>> 2);
                    continue;
                 }
            }
            return 64;
        }
    }

    public static final void copySlot(byte slotto, byte slotfrom)
    {
        mantissas[slotto] = mantissas[slotfrom];
        exponents[slotto] = exponents[slotfrom];
        signs     [slotto] = signs     [slotfrom];
    }

    public static final void normalize(byte slot)
    {
        // A negative mantissa becomes a magnitude with the sign flag set.
        if (mantissas[slot] < 0L)
        {
            signs[slot] = true;
            mantissas[slot] *= -1L;
        }

        byte lz = countSignificantBits(mantissas[slot]);
        
        // Zero is stored with exponent 0 and a positive sign, so there is a single form of zero.
        if (lz == 0)
        {
            exponents[slot] = 0;
            signs    [slot] = false;
            return;
        }
        
        // Shifts the top bit to bit 55 and moves the exponent the other way to keep the value; a
        // right shift drops low bits. Example: 6 at exponent 55 has 3 significant bits, so it is
        // shifted left 53 and stored with exponent 2.
        if (lz < 56)
        {
            byte diff = (byte) (56 - lz);
            mantissas[slot] <<= diff;
            exponents[slot] = (short) (exponents[slot] - diff);
        }
        else if (lz > 56)
        {
            byte diff = (byte) (lz-56);
            mantissas[slot] >>>= diff;
            exponents[slot] = (short) (exponents[slot] + diff);
        }
    }
    
    public static final void multiply(final byte result, final byte slotX, final byte slotY)
    {
        final long X, Y;
        short expX;
        
        X = mantissas[slotX]; Y = mantissas[slotY];
        expX = exponents[slotX];

        // Each 56-bit mantissa is split into a high part and its low 28 bits so every partial
        // product fits in 64 bits.
        long  A1 = X >> 28;    long  A0 =  X & 0xFFFFFFFL;
        long  B1 = Y >> 28;    long  B0 =  Y & 0xFFFFFFFL;
    
        long         D0 = (A0 * B0);
        final long  S = A1 * B0 + B1 * A0;
                        A1 =  A1 * B1;
    
        // The middle terms are split across the low and high words. Afterwards, B1 holds the
        // product bits from bit 56 up, and B0 holds the lower 56 bits shifted to the top of the
        // word.
        D0    += (S & 0xFFFFFFFL) << 28;
        A1    += S >>> 28;
        B1     = (A1 + (D0 >>> 56));
        B0     = D0 << 8;
        
        short tmp = exponents[slotY];
        byte lz;
        
        expX +=  tmp;
        // If nothing lies at bit 56 or above, the low word is moved up and the exponent lowered by
        // 56 to match.
        if (B1 == 0L)         { B1 = B0 >>> 8; B0 = 0L; expX -= 56;  }
        lz = countSignificantBits(B1);
        tmp = (short) (56 - lz);
        // Shifts the high word back to 56 significant bits, pulling in bits from B0; bits still
        // lost set bit 0. Example: 1.0 * 1.0 gives B1 = 2^54, which has 55 bits, so it is shifted
        // left once to 2^55 at exponent 0, which is 1.0.
        expX -= (tmp - 1);
        if (tmp < 0)          B1 = (B1 >>> -tmp);
        else if (tmp > 0)     {B1 = B1 << tmp; B1 = B1 | (B0 >>> (64 - tmp)); if ((B0 << tmp) != 0L) B1 = B1 | 0x1L; }
                
        signs[result]     = (signs[slotX]) ^ (signs[slotY]);
        exponents[result] =  (short) expX;
        mantissas[result]    =  B1;
    }

    public static final void power(byte result, byte X, byte e)
    {
        // Square-and-multiply over the bits of e, low bit first. For e = 3, result takes the
        // square (x), the square becomes x^2, then result becomes x^3. e = 0 leaves 1.0. The base
        // is copied first, so result may be the same slot as X.
        byte square = allocSlot((byte) 1);
        copySlot(square, X);
        // The result starts at 1.0, that is 2^55 with exponent 0 in this format; multiply gives
        // it the sign of each factor.
        mantissas[result] = (1L << 55L);
        exponents[result] = 0;
        signs    [result] = false;

        while (true)
        {
           if ((e & (byte) 1) == (byte) 1) multiply(result, result, square);
            if ((e >>>= 1) == 0) break;
            multiply(square, square, square);
        }
        // Frees the one slot taken here.
        setSlotTop(square);
    }

    public static final boolean lessThan(byte slotA, byte slotB)
    {
        // Strict comparison: equal values give false.
        short  expA = exponents[slotA];
        short  expB = exponents[slotB];
        
        // Differing signs decide at once, since the negative operand is the smaller.
        if (signs[slotA] != signs[slotB])
        {
            if (!signs[slotA])
                return false;
            else
                return true;
        }
        else
        {
            if (!signs[slotA]) //positive
            {
                // A zero mantissa is given the lowest exponent, so zero ranks below every positive
                // value whatever its stored exponent.
                if (mantissas[slotA] == 0L)     expA = Short.MIN_VALUE;
                if (mantissas[slotB] == 0L) expB = Short.MIN_VALUE;
                if (expA == expB)
                {
                    if (mantissas[slotA] < mantissas[slotB])
                        return true;
                    else
                        return false;
                }
                else if (expA < expB)
               {
                    return true;
               }
               else
                  return false;
            }
            else // negative
            {
                if (mantissas[slotA]  == 0L)   expA = Short.MIN_VALUE;
                if (mantissas[slotB] == 0L) expB = Short.MIN_VALUE;
                if (expA == expB)
                {
                    // the larger magnitude is the smaller negative number
                    if (mantissas[slotA] > mantissas[slotB])
                        return true;
                    else
                        return false;
                }
                else if (expB < expA)
               {
                    return true;
               }
               else
                  return false;
            }
        }
    }

    public static final void setInt(byte slot, int num)
    {
        if (num < 0)
        {
            num = -num;
            signs[slot] = true;
        }
        mantissas[slot] = num;
        // Exponent 55 makes the raw integer read as itself, since value = mantissa / 2^55 *
        // 2^exponent. normalize() then shifts it into place.
        exponents[slot] = 55;
        normalize(slot);
    }

    public static final int toInt(byte slot)
    {
        long mantissa = mantissas[slot];
        short exp;
        
        exp  =  exponents[slot];
        // Exponents above 56 lie past the int range and saturate. Negative exponents mean a
        // magnitude below 1, which truncates to 0.
        if (exp < 0 || exp >= 56)
        {
            if (exp > 56)
            {
                if (signs[slot])
                    return Integer.MIN_VALUE;
                else
                    return Integer.MAX_VALUE;
            }
            else if (exp < 0)
            {
                return 0;
            }
        }
        else
        {
            // Drops the 55 - exp fraction bits. For 6, stored as 3 * 2^54 at exponent 2, the shift
            // is 53, giving 6.
            mantissa = mantissa >>> ((56 - exp) - 1);
        }

        if (signs[slot])
        {
            mantissa = -mantissa;
         
            if (mantissa <= Integer.MIN_VALUE )
                return Integer.MIN_VALUE;
        }
        else
        {
            if (mantissa >= Integer.MAX_VALUE )
                return Integer.MAX_VALUE;
        }
        return (int) (mantissa);
    }
    
    public static final void setScaled(byte slot, int num, short decimals)
    {
        if (num < 0)
        {
            num = -num;
            signs[slot] = true;
        }

        mantissas[slot] = num;
        // Lowering the exponent by decimals stores num / 2^decimals.
        exponents[slot] = (short) (55 - decimals);
        normalize(slot);
    }
    
    public static final void add(byte dest, byte Xs, byte Ys)
    {
        byte tmp;
        
        // A zero operand yields the other operand unchanged.
        if (mantissas[Xs] == 0L)
        {
            copySlot(dest, Ys);
            return;
        }

        if (mantissas[Ys] == 0L)
        {
            copySlot(dest, Xs);
            return;
        }

        // Xs is made the operand with the larger exponent, so only Ys needs shifting.
        if (exponents[Ys] > exponents[Xs])
        {
            tmp = Xs; Xs = Ys; Ys = tmp;
        }
        
        // Both mantissas gain three low guard bits to limit rounding loss when aligning and
        // subtracting.
        int extraPrecision = 3;

        long Mx = (mantissas[Xs] << extraPrecision);
        long My = (mantissas[Ys] << extraPrecision);

        short Ex = (short) (exponents[Xs] - extraPrecision), Ey = (short) (exponents[Ys] - extraPrecision);
        boolean Sx = signs[Xs] , Sy = signs[Ys];

        long Mz;
        short Ez;
        boolean Sz;

        // Align the smaller operand, keeping a sticky bit
        if (Ex > Ey) 
        {
            int shift = Ex - Ey;
            if (shift > 63) shift = 63; // cause no 128 bit integers in java

            // Any bits shifted out of My are folded into its lowest bit, so the loss still shows.
            int stickyBit =  (My << 64-shift != 0) ? 1 : 0;
            My = (My >>> shift) | stickyBit;
        }
             
        // With differing signs, the smaller magnitude is negated and the result takes the larger
        // one's sign, so Mz is never negative.
        if (Sx^Sy) 
        {
            if (My > Mx)
            {
                Mx = -Mx; Sx = Sy;
            }
            else
                My = -My;
        }
 
        Mz = (Mx + My);
        Ez = Ex;
        Sz = Sx;

        mantissas[dest] = Mz;
        exponents[dest] = Ez;
        signs[dest] = Sz;

        // normalize() removes the guard bits and any carry, shifting the sum back to 56
        // significant bits.
        normalize(dest);

    }

    /**
     * Computes the D-th root of slot X by bisection and stores it in result
     */
    public static final void root(byte result, byte X, byte D)
    {
        final byte first;
        // Four slots: probe for scratch results, low and high bracketing the root, and mid for
        // their midpoint.
        first = allocSlot((byte) 4);
        final byte probe = first;
        byte low = (byte) (first + 1);
        byte high = (byte) (first + 2);
        byte mid = (byte) (first + 3);
        byte tmp;
        
        setInt(high, 1);
        
        // grow the upper bound until high^D reaches X
        do
        {
            // Doubles high by raising its exponent. The first check is at 2, so the bracket is at
            // least [1, 2].
            exponents[high]++;
            power(probe, high, D);
        } while (lessThan(probe, X));
        
        // low is half of high, so the bracket is [high/2, high].
        copySlot(low, high); exponents[low]--; normalize(low);
        
        while (true)
        {                
            // Halves the sum by lowering the exponent, since the value scales with 2^exponent.
            add(mid, low, high); exponents[mid]--; normalize(mid);

            // Flips low's sign so add() yields high - low, the bracket width, then restores it.
            signs[low] = !signs[low];
            add(probe, low, high);
            signs[low] = !signs[low];
            
            // Stops once the width is below 1/16, since an exponent under -4 means a magnitude
            // under 2^-4.
            if (exponents[probe] < -4) break;

            power(probe, mid, D);
            
            // Computes mid^D - X the same way, by flipping X's sign around add().
            signs[X] = !signs[X];
            add(probe, probe, X);
            signs[X] = !signs[X];
            
            // A negative difference means mid is too small, so it becomes low; otherwise it
            // becomes high. Slot ids are swapped so the replaced bound's slot is reused as the
            // next mid.
            if (signs[probe])
            {
                tmp = low; low = mid; mid = tmp;
            }
            else
            {
                tmp = high; high = mid; mid = tmp;
            }
        }
        // The answer is the last midpoint, and setSlotTop(first) then frees all four slots.
        // Example: for X = 36 and D = 2, the bracket starts at [4, 8] and narrows toward 6.
        copySlot(result, mid);
        setSlotTop(first);
    }
}
