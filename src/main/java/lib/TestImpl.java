package lib;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Interface implemented by the actual test code.
 *
 */
public interface TestImpl extends Module
{
	/**
	 * Shared stop command for impl displays.
	 */
	public static final Command abortCommand = new Command("Abort", Command.STOP, 1);

	public Displayable getDisplayable(String name);

	/**
	 * Creates the actual steps
	 * @param name the sub test name
	 */
	Measurement[] createSteps(String name);

	public void setState(byte b);

	public byte getState();

	/**
	 * Called before createSteps(String).
	 */
	public void prepare();
}
