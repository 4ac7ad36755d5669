/*
 * Runs one configured test: run checks availability and requirements, acquires from ModulePool the
 * TestImpl named by the TestImpl setting, prepares it, reports the start to the midlet, has it
 * create measurement steps and releases it again. The steps are then handed out, each main step to
 * this test or to a test named by a RedirectResult setting, together with the update steps right
 * after it. The state byte moves from 0 to 1 on start and to 2 on finish, while -128 marks a
 * failure; deactivate resets it for another run. Static helpers let one thread sleep interruptibly
 * while another waits for it.
 */
package lib;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.SPMarkMIDlet;

/**
 * Wrapper class around all tests. Test is a Runnable.
 *
 */
public class Test implements Runnable, Module
{
	public boolean enabled;
	protected ConfigFile props;
	/**
	 * Told when the test starts and finishes; null skips the notifications.
	 */
	protected volatile SPMarkMIDlet markMidlet;
	public MIDlet midlet;
	public SystemInfo context;
	/**
	 * Device supports this test
	 */
	private volatile boolean available;

	/**
	 * Current measurement step as a "cursor"
	 */
	protected Measurement currentStep;
	protected Measurement initialStep;
	/**
	 * Can be null, if there is none.
	 */
	protected Measurement[] nextSteps;

	/**
	 * Moves from 0 before start to 1 while running and 2 when finished, with -128 after a failure;
	 * values with bits above 0x1F also reach the running impl through setState.
	 */
	public volatile byte state;
	protected TestImpl impl;

	/**
	 * Set for the length of run, so a second call in the meantime throws; deactivate clears it
	 * too.
	 */
	private volatile boolean started;

	// Interruptable thread sleep.
	private static volatile Thread sleepingThread = null;

	/**
	 * Waits until the thread currently sleeping in sleepInterruptibly has finished.
	 */
	public static final void awaitSleeper()
	{
		Thread sleeper;
		if ((sleeper = sleepingThread) == null) {
			return;
		}
		// Cleared before joining so only one caller waits on a given sleeper; an interrupt during
		// the join simply returns.
		sleepingThread = null;

		if (!sleeper.isAlive()) {
			return;
		}
		try {
			sleeper.join();
		} catch (InterruptedException ex) {
			return;
		}
	}

	/**
	 * Interruptable thread sleep
	 * @param ms The amount of milliseconds to sleep
	 * @return true if the sleep was interrupted
	 */
	public static final boolean sleepInterruptibly(int ms)
	{
		int sleptTime = 0;
		long beforeSleep = System.currentTimeMillis();
		boolean interrupted = false;
		// Sleeps again for whatever remains, measured from the first sleep, until the full time
		// has passed or an interrupt arrives; with ms 100 and a first sleep that ends after 60,
		// the next sleep asks for 40. The thread is published in sleepingThread only while it
		// sleeps.
		for (int sleepTime = ms; sleepTime > 0 && !interrupted; sleepTime = ms - sleptTime)
		{
			try {
				sleepingThread = Thread.currentThread();
				Thread.sleep(sleepTime);
				sleepingThread = null;
			} catch (InterruptedException ex) {
				interrupted = true;
			} finally {
				sleepingThread = null;
			}
			sleptTime = (int)(System.currentTimeMillis() - beforeSleep);
		}
		return interrupted;
	}

	public Test()
	{
		deactivate();
	}

	public final void initialize(MIDlet midlet, ConfigFile props, SystemInfo context)
	{
		this.props = props;
		this.midlet = midlet;
		this.context = context;
		// props is set first because getSubTestName reads it; the step carries the result id with
		// zeros elsewhere and serves as getStep's fallback.
		initialStep = new Measurement(context.getResultId(getSubTestName()), 0, (byte)0, (byte)0, (byte)0, (byte)0, 0L, 0);
	}

	public void setMarkMidlet(SPMarkMIDlet markMIDlet)
	{
		markMidlet = markMIDlet;
	}

	protected final void notifyStarted()
	{
		if (markMidlet != null) {
			markMidlet.testStarted(this);
		}
		// Only moves 0 to 1, so a state set elsewhere, such as -128, is kept.
		if (state == 0) {
			state = 1;
		}
	}

	protected final void notifyFinished()
	{
		if (markMidlet != null) {
			markMidlet.testFinished(this);
		}
		if (state == 1) {
			state = 2;
		}
	}

	/**
	 * Sets the current run state of the test.
	 */
	public void setState(byte newState)
	{
		state = newState;
		// Forwards only values with bits above 0x1F, and only while run is active with an impl;
		// 0x20 reaches it, 0x02 does not.
		if ((newState & ~0x1f) != 0 && impl != null && started) {
			impl.setState(newState);
		}
	}

	/**
	 * Updates the state only if the new state has bits above 0x1F set.
	 */
	public final void setStateValue(byte newState)
	{
		if (state == newState) {
			return;
		}

		// An impl state such as 0 is ignored here, which keeps the running state 1.
		if ((newState & ~0x1f) == 0) {
			return;
		}
		state = newState;
	}

	/**
	 * A class that cannot be loaded or instantiated only marks the test unavailable; any other
	 * failure also sets state -128. Either way run gets null and skips the test.
	 */
	private final TestImpl createImpl()
	{
		TestImpl impl;
		String implName;
		implName = props.getString("TestImpl", null);
		try {
			impl = (TestImpl)ModulePool.acquireModule(midlet, implName, context, true);
		} catch (Throwable e) {
			if (e == ModulePool.classLoadFailure || e == ModulePool.instantiationFailure) {
				available = false;
				return null;
			}
			available = false;
			state = -128;
			return null;
		}
		return impl;
	}

	private final TestImpl runImpl(TestImpl impl)
	{
		try {
			Measurement[] steps;
			String subTestName;

			impl.prepare();
			// Any state but 0 after prepare stops the run here, and run releases the returned
			// impl.
			if (state != 0) {
				return impl;
			}

			// Published so getDisplay and setState can reach the impl while it runs and creates
			// steps.
			this.impl = impl;
			notifyStarted();

			if (state != 1) {
				return impl;
			}

			subTestName = getSubTestName();
			context.measureRun(false);
			context.ready = false;

			if (state != 1) {
				return impl;
			}

			steps = impl.createSteps(subTestName);
			setStateValue(impl.getState());

			// Released here and the local nulled, so run gets null back and does not release it a
			// second time.
			this.impl = null;
			ModulePool.releaseModule(impl);
			impl = null;

			context.trackObject(this);
			// Each pass takes the step at i as the current step whatever its type, and steps of
			// types 1 to 4 right after it become its nextSteps. For types 0, 1, 2, 0, 3, steps[0]
			// gets steps[1] and steps[2], and steps[3] gets steps[4].
			for (int i = 0; i < steps.length; i++)
			{
				Measurement[] updateSteps;
				Measurement step;
				String redirectPath;
				Test test;
				int n;

				step = steps[i];
				redirectPath = props.getString("RedirectResult" + context.getResultString(step.id), null);
				test = this;

				if (redirectPath != null) {
					// The redirect target receives the step instead of this test and is released
					// once its fields are set.
					test = (Test)ModulePool.acquireModule(midlet, redirectPath, context, true);
				}
				n = 0;
				updateSteps = null;
				test.currentStep = step;
				test.nextSteps = null;

				/* collect the update steps directly following this step */
				while (true)
				{
					Measurement m;
					i++;
					if (i >= steps.length) {
						break;
					}
					m = steps[i];
					switch (m.getType()) {
						case 1:
						case 2:
						case 3:
						case 4:
							break;
						default:
							m = null;
							// Steps back so the outer loop's increment lands on this step, making
							// it the next current step.
							i--;
							break;
					}
					if (m == null) {
						break;
					}
					if (updateSteps == null) {
						// Sized to steps.length as an upper bound, then trimmed to n entries
						// below.
						updateSteps = new Measurement[steps.length];
					}
					updateSteps[n++] = m;
				}
				if (n > 0) {
					test.nextSteps = new Measurement[n];
					System.arraycopy(updateSteps, 0, test.nextSteps, 0, n);
				}

				if (redirectPath != null) {
					ModulePool.releaseModule(test);
				}
			}
			notifyFinished();

		} catch (Throwable e) {
			// Any failure while preparing or running marks the test unavailable with state -128;
			// an impl not yet released goes back to run for release.
			available = false;
			state = -128;
		}

		return impl;
	}

	public void run()
	{
		if (started) {
			throw new IllegalStateException("Test already started");
		}
		started = true;

		// Returns without running when steps are already set, for example by a redirect from
		// another test, or when requirements fail; these early returns leave started set until
		// deactivate.
		if (currentStep != null) {
			return;
		}

		if (!checkRequirements()) {
			return;
		}

		TestImpl testImpl;
		testImpl = null;
		if (state == 0) {
			testImpl = createImpl();
		}

		if (testImpl != null && state == 0) {
			testImpl = runImpl(testImpl);
		}
		// Releases whatever impl createImpl or runImpl left unreleased.
		if (testImpl != null) {
			impl = null;
			ModulePool.releaseModule(testImpl);
		}

		started = false;
	}

	/**
	 * Replaces currentStep, and each entry of a new nextSteps array, with the result of copy(),
	 * leaving the old array untouched.
	 */
	public final void cloneSteps()
	{
		int i;
		if (currentStep != null) {
			currentStep = currentStep.copy();
		}
		if (nextSteps != null) {
			Measurement[] steps;

			steps = new Measurement[nextSteps.length];
			for (i = 0; i < steps.length; i++) {
				steps[i] = nextSteps[i].copy();
			}
			nextSteps = steps;
		}
	}

	/**
	 * Once unavailable, stays false until deactivate; otherwise the EnabledSysReq setting is
	 * checked on each call.
	 */
	public final boolean checkRequirements()
	{
		if (!available) {
			return false;
		}
		if (!ModulePool.meetsRequirement(props, "EnabledSysReq", context)) {
			available = false;
		}
		return available;
	}

	/**
	 * Stores initialStep as current when none is set, so later calls return the same object.
	 */
	public final Measurement getStep()
	{
		if (currentStep == null) {
			currentStep = initialStep;
		}
		return currentStep;
	}

	/**
	 * Returns the stored array itself, so callers share it.
	 */
	public final Measurement[] getSteps()
	{
		return nextSteps;
	}

	public final boolean isIncludedInScore()
	{
		return props.getBoolean("IsIncludedInScore", true);
	}

	public final String getTitle()
	{
		return props.getString("Title", null);
	}

	/**
	 * Falls back to Title, which may also be null.
	 */
	public final String getScoreName()
	{
		String name;
		if ((name = props.getString("ScoreName", null)) == null) {
			name = getTitle();
		}
		return name;
	}

	/**
	 * Defaults to the config file's base name when SubTestName is absent.
	 */
	public String getSubTestName()
	{
		return props.getString("SubTestName", props.getBaseName());
	}

	public Displayable getDisplay()
	{
		TestImpl current;
		// Read once into a local so a clear by run between the check and the call cannot cause a
		// null dereference.
		current = impl;
		if (current == null) {
			return null;
		}
		return current.getDisplayable(getSubTestName());
	}

	/**
	 * Unlike deactivate, drops the config and initial step, so initialize must run again before
	 * further use.
	 */
	public void destroy()
	{
		markMidlet = null;
		props = null;
		initialStep = null;
	}

	public void activate()
	{
	}

	/**
	 * Also run by the constructor; leaves the test enabled, available and at state 0, ready for
	 * run.
	 */
	public void deactivate()
	{
		currentStep = null;
		nextSteps = null;
		available = true;
		state = 0;
		started = false;
		impl = null;
		enabled = true;
	}
}
