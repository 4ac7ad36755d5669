/*
 * Runs two fixed, deeply nested sequences of integer operations that fold entries of the static
 * key table into static state variables, with every step reading the next entry through the shared
 * keyIndex. processBlockA changes only stateB and stateC, while processBlockB changes stateB
 * through stateE. Callers must set keyTable and keyMask before either block runs; digest then
 * reduces the state to one int by exclusive-or. reset zeroes all static state and drops the table,
 * so a fresh run needs the table set again. Instances only form a singly linked chain, which
 * clearChain takes apart.
 */
package jvmtest;

/**
 * Integer workload that mixes entries of a key table into a set of state
 * variables through nested rounds of addition, subtraction and
 * exclusive-or. The state variables combined give a checksum.
 */
final class BlockScrambler
{
    private BlockScrambler next; // next scrambler in the chain

    /**
     * Must be non-null and have more than keyMask entries before a block runs; every read uses
     * keyIndex & keyMask, so entries past keyMask are never read.
     */
    static int[] keyTable;
    /**
     * Incremented before each read, so the first read after reset uses entry 1, not entry 0. The
     * count may overflow, but masking with a non-negative keyMask still gives an index from 0 to
     * keyMask.
     */
    static volatile int keyIndex;
    /**
     * Arithmetic on the state wraps silently on overflow, so results depend only on the table
     * contents and the fixed operation order.
     */
    static volatile int stateB, stateC, stateD;
    static volatile int stateE, stateF, stateG;
    static volatile int stateH, stateI;
    /**
     * With a mask of 255, for example, keyIndex 256 reads entry 0 and 257 reads entry 1, cycling
     * through 256 entries; a power-of-two table with a mask one less than its length uses every
     * entry.
     */
    static int keyMask; // bitmask that wraps the index into keyTable

    // Create a link in the scrambler chain
    public BlockScrambler(BlockScrambler nextScrambler)
    {
        // Passing null makes this link the end of the chain.
        next = nextScrambler;
    }


    // Unlink every element of the chain starting here
    public final void clearChain()
    {
        // Walks iteratively, so a long chain needs no extra stack depth. The next link is read
        // before the field is cleared; otherwise the walk would stop after the first element.
        BlockScrambler thisLink = this;
        while (thisLink != null) {
            BlockScrambler nextLink = thisLink.next;
            thisLink.next = null;
            thisLink = nextLink;
        }
    }


    public static void reset()
    {
        // After this, keyTable is null, so a block called before the table is set again fails with
        // a NullPointerException.
        keyTable = null;
        keyIndex = 0;
        stateB = stateC = stateD = 0;
        stateE = stateF = stateG = 0;
        stateH = stateI = 0;
        keyMask = 0;
    }


    /**
     * Retrieve the current checksum of the state variables.
     */
    public static int digest()
    {
        // Exclusive-or does not depend on order, and any variable still at zero leaves the result
        // unchanged.
        return stateB ^ stateC ^ stateD ^ stateE ^
               stateF ^ stateG ^ stateH ^ stateI;
    }

    // Each step reads the next key table entry, wrapping the index with keyMask.
    private static void mixPairA()
    {
        stateB ^= keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
    }


    private static void subPairA()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        stateC -= keyTable[++keyIndex & keyMask];
    }


    private static void subXorPairA()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
    }

    /**
     * Reads 26 entries: one at the start, two in each of the twelve pair calls, and one at the
     * end. roundAddA and roundSubB have the same shape with a different pair order.
     */
    private static void roundSubA()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        subPairA();
        subPairA();
        subXorPairA();
        subPairA();
        subPairA();
        subXorPairA();
        mixPairA();
        subXorPairA();
        subPairA();
        mixPairA();
        subXorPairA();
        subPairA();
        stateC -= keyTable[++keyIndex & keyMask];
    }

    private static void roundAddA()
    {
        stateB += keyTable[++keyIndex & keyMask];
        mixPairA();
        mixPairA();
        mixPairA();
        mixPairA();
        subXorPairA();
        mixPairA();
        subPairA();
        subPairA();
        subPairA();
        subPairA();
        subPairA();
        subPairA();
        stateC ^= keyTable[++keyIndex & keyMask];
    }

    private static void roundSubB()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        subPairA();
        subXorPairA();

        mixPairA();

        subPairA();

        mixPairA();

        subPairA();

        mixPairA();
        mixPairA();

        subXorPairA();
        subXorPairA();
        mixPairA();
        subXorPairA();
        stateC += keyTable[++keyIndex & keyMask];
    }

    /**
     * Reads 314 entries, 1 + 12 × 26 + 1, because each of its twelve calls is a 26-read round;
     * roundAddB and roundXorC read the same number.
     */
    private static void roundXorB()
    {
        stateB ^= keyTable[++keyIndex & keyMask];
        roundSubB();
        roundSubB();
        roundSubB();
        roundSubB();
        roundAddA();
        roundSubA();
        roundAddA();
        roundSubB();
        roundSubA();
        roundSubA();
        roundSubB();
        roundSubA();
        stateC ^= keyTable[++keyIndex & keyMask];
    }

    private static void roundAddB()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        roundAddA();
        roundSubB();
        roundSubB();
        roundSubB();
        roundAddA();
        roundAddA();
        roundSubA();
        roundSubA();
        roundSubA();
        roundSubA();
        roundAddA();
        roundSubB();
        stateC += keyTable[++keyIndex & keyMask];
    }

    private static void roundXorC()
    {
        stateB ^= keyTable[++keyIndex & keyMask];
        roundSubA();
        roundSubA();
        roundSubA();
        roundSubB();
        roundAddA();
        roundSubA();
        roundSubB();
        roundSubB();
        roundSubA();
        roundSubA();
        roundAddA();
        roundAddA();
        stateC -= keyTable[++keyIndex & keyMask];
    }

    /**
     * Twelve 314-read rounds plus two reads give 3770 entries; roundSubC and roundSubD read the
     * same number.
     */
    private static void roundAddC()
    {
        stateB += keyTable[++keyIndex & keyMask];
        roundXorC();
        roundAddB();
        roundXorC();
        roundAddB();
        roundAddB();
        roundAddB();
        roundXorB();
        roundAddB();
        roundXorC();
        roundAddB();
        roundAddB();
        roundXorC();
        stateC ^= keyTable[++keyIndex & keyMask];
    }

    private static void roundSubC()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        roundAddB();
        roundXorC();
        roundXorB();
        roundXorB();
        roundXorC();
        roundXorB();
        roundXorC();
        roundXorC();
        roundAddB();
        roundXorB();
        roundXorB();
        roundXorB();
        stateC += keyTable[++keyIndex & keyMask];
    }

    private static void roundSubD()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        roundXorB();
        roundAddB();
        roundXorB();
        roundAddB();
        roundXorC();
        roundXorC();
        roundXorC();
        roundAddB();
        roundAddB();
        roundXorB();
        roundXorB();
        roundAddB();
        stateC += keyTable[++keyIndex & keyMask];
    }

    /**
     * Run the first block of rounds on stateB and stateC.
     */
    public static final void processBlockA()
    {
        // Reads 2 + 12 × 3770 = 45242 entries, so keyIndex ends 45242 higher than it started; with
        // a mask of 255 that cycles the table about 177 times. Changing any call in the sequence
        // changes the checksum for the same table.
        stateB += keyTable[++keyIndex & keyMask];
        roundSubC();
        roundSubC();
        roundSubC();
        roundSubC();
        roundSubC();
        roundAddC();
        roundSubD();
        roundAddC();
        roundAddC();
        roundAddC();
        roundSubC();
        roundAddC();
        stateC ^= keyTable[++keyIndex & keyMask];
    }

    /**
     * Each quad step touches four state variables and reads four entries, where the pair steps
     * touch two.
     */
    private static void quadStepA()
    {
        stateB ^= keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
        stateD -= keyTable[++keyIndex & keyMask];
        stateE -= keyTable[++keyIndex & keyMask];
    }

    /**
     * Applies the same sequence of operations as quadStepC.
     */
    private static void quadStepB()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
        stateD -= keyTable[++keyIndex & keyMask];
        stateE -= keyTable[++keyIndex & keyMask];

    }

    private static void quadStepC()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
        stateD -= keyTable[++keyIndex & keyMask];
        stateE -= keyTable[++keyIndex & keyMask];
    }


    /**
     * Reads 52 entries: two before the steps, four in each of the twelve quad steps, and two
     * after.
     */
    private static void quadRoundA()
    {
        stateB ^= keyTable[++keyIndex & keyMask];
        stateC += keyTable[++keyIndex & keyMask];
        quadStepC();
        quadStepB();
        quadStepA();
        quadStepC();
        quadStepB();
        quadStepB();
        quadStepA();
        quadStepA();
        quadStepA();
        quadStepA();
        quadStepA();
        quadStepC();

        stateD += keyTable[++keyIndex & keyMask];
        stateE -= keyTable[++keyIndex & keyMask];
    }

    private static void quadRoundB()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        stateC -= keyTable[++keyIndex & keyMask];
        quadStepB();
        quadStepB();
        quadStepB();
        quadStepC();
        quadStepB();
        quadStepB();
        quadStepC();
        quadStepA();
        quadStepB();
        quadStepA();
        quadStepB();
        quadStepA();

        stateD += keyTable[++keyIndex & keyMask];
        stateE ^= keyTable[++keyIndex & keyMask];
    }

    private static void quadRoundC()
    {

        stateB ^= keyTable[++keyIndex & keyMask];
        stateC += keyTable[++keyIndex & keyMask];
        quadStepC();
        quadStepA();
        quadStepC();
        quadStepC();
        quadStepC();
        quadStepC();
        quadStepC();
        quadStepB();
        quadStepA();
        quadStepB();
        quadStepC();
        quadStepA();

        stateD += keyTable[++keyIndex & keyMask];
        stateE ^= keyTable[++keyIndex & keyMask];

    }

    /**
     * Twelve 52-read rounds plus four reads give 628 entries; octoRoundB and octoRoundC read the
     * same number.
     */
    private static void octoRoundA()
    {
        stateB += keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
        quadRoundB();
        quadRoundB();
        quadRoundC();
        quadRoundC();
        quadRoundC();
        quadRoundB();
        quadRoundB();
        quadRoundA();
        quadRoundA();
        quadRoundA();
        quadRoundA();
        quadRoundB();
        stateD ^= keyTable[++keyIndex & keyMask];
        stateE += keyTable[++keyIndex & keyMask];
    }

    private static void octoRoundB()
    {
        stateB ^= keyTable[++keyIndex & keyMask];
        stateC += keyTable[++keyIndex & keyMask];
        quadRoundA();
        quadRoundA();
        quadRoundC();
        quadRoundB();
        quadRoundA();
        quadRoundC();
        quadRoundC();
        quadRoundA();
        quadRoundA();
        quadRoundB();
        quadRoundB();
        quadRoundB();

        stateD += keyTable[++keyIndex & keyMask];
        stateE ^= keyTable[++keyIndex & keyMask];
    }

    private static void octoRoundC()
    {
        stateB -= keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
        quadRoundB();
        quadRoundB();
        quadRoundB();
        quadRoundA();
        quadRoundB();
        quadRoundC();
        quadRoundB();
        quadRoundB();
        quadRoundC();
        quadRoundC();
        quadRoundB();
        quadRoundB();
        stateD ^= keyTable[++keyIndex & keyMask];
        stateE += keyTable[++keyIndex & keyMask];
    }

    /**
     * Built from twelve 628-read rounds, it reads 7540 entries, the same as finalRoundA and
     * finalRoundB.
     */
    private static void octoRoundD()
    {
        stateB += keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
        octoRoundA();
        octoRoundC();
        octoRoundC();
        octoRoundB();
        octoRoundA();
        octoRoundA();
        octoRoundA();
        octoRoundA();
        octoRoundB();
        octoRoundA();
        octoRoundB();
        octoRoundA();
        stateD -= keyTable[++keyIndex & keyMask];
        stateE ^= keyTable[++keyIndex & keyMask];
    }

    private static void finalRoundA()
    {
        stateB ^= keyTable[++keyIndex & keyMask];
        stateC ^= keyTable[++keyIndex & keyMask];
        octoRoundB();
        octoRoundB();
        octoRoundA();
        octoRoundA();
        octoRoundB();
        octoRoundA();
        octoRoundA();
        octoRoundB();
        octoRoundB();
        octoRoundB();
        octoRoundB();
        octoRoundB();
        stateD += keyTable[++keyIndex & keyMask];
        stateE ^= keyTable[++keyIndex & keyMask];
    }

    private static void finalRoundB()
    {
        stateB += keyTable[++keyIndex & keyMask];
        stateC += keyTable[++keyIndex & keyMask];
        octoRoundA();
        octoRoundB();
        octoRoundA();
        octoRoundC();
        octoRoundC();
        octoRoundC();
        octoRoundA();
        octoRoundA();
        octoRoundB();
        octoRoundC();
        octoRoundA();
        octoRoundA();
        stateD -= keyTable[++keyIndex & keyMask];
        stateE ^= keyTable[++keyIndex & keyMask];
    }

    /**
     * Run the second block of rounds on stateB through stateE.
     */
    public static final void processBlockB()
    {
        // Reads 4 + 12 × 7540 = 90484 entries, nearly twice as many as processBlockA. It continues
        // from wherever keyIndex stopped and modifies stateB and stateC as well, so the final
        // state depends on the order in which the two blocks are called.
        stateB += keyTable[++keyIndex & keyMask];
        stateC += keyTable[++keyIndex & keyMask];
        finalRoundA();
        finalRoundB();
        octoRoundD();
        finalRoundA();
        finalRoundA();
        finalRoundA();
        finalRoundB();
        finalRoundB();
        finalRoundA();
        octoRoundD();
        finalRoundB();
        finalRoundB();
        stateD -= keyTable[++keyIndex & keyMask];
        stateE -= keyTable[++keyIndex & keyMask];
    }
}
