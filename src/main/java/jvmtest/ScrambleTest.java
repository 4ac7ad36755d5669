package jvmtest;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.Measurement;
import lib.SystemInfo;
import lib.TestImpl;

/**
 * Integer workload test: runs the block scrambler in rounds for a minimum time and reports the
 * rounds per second, with the checksum of the first round.
 */
public final class ScrambleTest implements TestImpl
{
	private ConfigFile settings = null;
	private SystemInfo host = null;
	public volatile byte state;

	/** Minimum measurement time in milliseconds. */
	private int minTimeMsecs;

	/** Entries in the key table, a power of two. */
	private int keyTableSize;

	public final void initialize(MIDlet midlet, ConfigFile settings, SystemInfo host)
	{
		this.settings = settings;
		this.host = host;
		minTimeMsecs = settings.getInt("MinTimeMsecs", 2000);
		keyTableSize = settings.getInt("KeyTableSize", 256);
	}

	/**
	 * Runs the rounds; a state with bits above 0x1F stops them early.
	 */
	public final Measurement[] createSteps(String name)
	{
		BlockScrambler.reset();
		// keyMask works as an index mask only while keyTableSize is a power of two; the default
		// 256 gives mask 0xFF.
		BlockScrambler.keyTable = new int[keyTableSize];
		BlockScrambler.keyMask = keyTableSize - 1;
		for (int i = 0; i < keyTableSize; i++) {
			// The product wraps in int arithmetic, and i + 1 keeps entry 0 from being zero.
			BlockScrambler.keyTable[i] = (i + 1) * 0x9E3779B9;
		}

		int rounds = 0;
		int elapsed = 0;
		long checksum = 0;
		long start = System.currentTimeMillis();
		// At least one round always runs, even with a minimum time of 0, so the checksum is always
		// set; any state bit above 0x1F stops the rounds.
		while ((state & ~0x1f) == 0 && (rounds == 0 || elapsed < minTimeMsecs)) {
			BlockScrambler.processBlockA();
			BlockScrambler.processBlockB();
			if (++rounds == 1) {
				// Only the first round's digest is kept, as an unsigned 32-bit value.
				checksum = BlockScrambler.digest() & 0xFFFFFFFFL;
			}
			elapsed = (int) (System.currentTimeMillis() - start);
		}
		BlockScrambler.reset();

		// Flag 8 marks a complete run, 0x40 an aborted one; 0x10 says extra holds the checksum.
		int flags = 0x18;
		if ((state & ~0x1f) != 0) {
			flags = 0x50;
		}
		// Flag 0x20 is added when the checksum is not among the hex values listed under
		// ChkSumReference.
		if (!settings.hasHexValue("ChkSumReference", checksum)) {
			flags |= 0x20;
		}
		// The long product cannot overflow, and a minimum of 1 ms avoids dividing by zero; e.g.
		// 1500 rounds in 2000 ms give 750.
		int rate = (int) (rounds * 1000L / Math.max(elapsed, 1));
		return new Measurement[] { new Measurement(host.getResultId(name), rate,
			(byte) 0, (byte) 0, (byte) 5, (byte) flags, checksum, rounds) };
	}

	/** The test draws nothing of its own. */
	public final Displayable getDisplayable(String name)
	{
		return null;
	}

	public final void setState(byte state)
	{
		this.state = state;
	}

	public final byte getState()
	{
		return state;
	}

	public final void prepare()
	{
	}

	public final void activate()
	{
	}

	public final void deactivate()
	{
		state = 0;
	}

	public final void destroy()
	{
		settings = null;
		host = null;
	}
}
