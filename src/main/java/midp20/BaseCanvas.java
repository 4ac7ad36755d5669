package midp20;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.SpecNode;
import lib.SystemInfo;
import lib.Test;

/**
 *
 * The base canvas for the visualization of a scene.
 *
 */
public class BaseCanvas extends GameCanvas {
  /**
   * The value to hold whether the related system properties
   * should be requested or not.
   */
  protected boolean sysInfoRequested;
  /**
   * Specify if a screen size change has been detected.
   */
  protected volatile boolean resized;
  /**
   * Specify if all is well for rendering.
   */
  protected boolean ready;
  /**
   * The run state of the canvas.
   */
  public volatile byte state;
  /**
   * This is the value used for the maximum screen dimensions.
   */
  protected volatile int maxWidth;
  /**
   * This is the value used for the maximum screen dimensions.
   */
  protected volatile int maxHeight;
  /**
   * The current screen width.
   */
  protected volatile int width;
  /**
   * The current screen height.
   */
  protected volatile int height;
  /**
   * The application interface to the display device.
   */
  protected Display display = null;
  /**
   * Holds the system information.
   */
  protected SystemInfo sysInfo = null;
  /**
   * Holds the file with system configuration data.
   */
  protected ConfigFile settings = null;
  /**
   * @param suppressKeyEvents passed to the <code>GameCanvas</code> constructor.
   */
  protected BaseCanvas(boolean suppressKeyEvents) {
    super(suppressKeyEvents);
  }
  /**
   * Records the new screen size. The canvas stays ready only
   * if the new size equals the maximum size; otherwise
   * a running scene is interrupted.
   */
  public final void sizeChanged(int w, int h) {
    super.sizeChanged(w, h);
    width = w;
    height = h;
    if (ready) {
      // Once the canvas is unready, it stays unready until initDisplay runs again.
      ready = w == maxWidth && h == maxHeight;
    }
    resized = true;
    // Interrupts a running scene (state 1) by setting state 128.
    if(state==1 && !ready) state = (byte)128; //state changed
  }
  protected final void hideNotify() {
    super.hideNotify();
    // Hiding the canvas interrupts a running scene the same way a size change does.
    if(state==1) state = (byte)128;
  }
  /**
   * This method clears the whole canvas to black color.
   */
  public final void paint(Graphics g) {
    g.setColor(0xFF000000);
    g.fillRect(0, 0, getWidth(), getHeight());
  }
  /**
   * Switches to full screen mode and determines
   * the maximum screen dimensions.
   */
  protected final void initDisplay() {
    width = getWidth();
    height = getHeight();
    resized = false;
    ready = false;
    // Turns full screen off and on again so that sizeChanged is triggered even when full screen
    // mode was already on.
    setFullScreenMode(false);
    setFullScreenMode(true);
    repaint();
    serviceRepaints();
    byte i=0;
    // Waits at most 8 times 50 ms while the reported size still lags the values stored before the
    // switch and no size change has arrived.
    while((i < 8) &&
          (maxWidth <= 0 ||
           (width < maxWidth || height < maxHeight)) &&
          (getWidth() + 7 <= width) &&
          (getHeight() + 7 <= height) &&
          !resized) {
      //give the device time to report the full screen size
      Test.sleepInterruptibly(50);
      ++i;
    }
    width = getWidth();
    height = getHeight();
    // Keeps the maximum dimensions seen so far. deactivate sets them back to zero.
    if(maxWidth<width || maxHeight<height) {
    	maxWidth = getWidth();
    	maxHeight = getHeight();
    }
    repaint();
    serviceRepaints();
    ready = true;
  }
  /**
   * The method returns an array of spec nodes
   * with the data valid for the component,
   * or <code>null</code> if the canvas is not ready.
   */
  public final SpecNode[] getOptions() {
    if (ready) {
      final SpecNode items[] = {
        new SpecNode("ui.alphaLevels", "Alpha Levels",
                     display.numAlphaLevels(), (byte) 0, (byte) 21),
        new SpecNode("ui.displayWidthFull", "Full Screen Width",
                     getWidth(), (byte) 0, (byte) 6),
        new SpecNode("ui.displayHeightFull", "Full Screen Height",
                     getHeight(), (byte) 0, (byte) 6)};
      return items;
    } else {
      return null;
    }
  }
  /**
   * Save the parameters for the later use.
   */
  public void initialize(MIDlet midlet,ConfigFile settings,
                         SystemInfo sysInfo) {
    sysInfoRequested = settings.getBoolean("GetSysInfo",
                                           false);
    this.sysInfo = sysInfo;
    this.settings = settings;
    display = Display.getDisplay(midlet);
  }
  /**
   * Resets the display state.
   */
  public void deactivate() {
    ready = false;
    resized = false;
    maxWidth = 0;
    maxHeight = 0;
    width = 0;
    height = 0;
    state = 0;
  }
  public void destroy() {
  	display = null;
  	sysInfo = null;
  	settings = null;
  	sysInfoRequested = false;
  }
  public final byte getState() {
  	return state;
  }
  public final void setState(byte b) {
  	state = b;
  }
	/**
	 * Returns this canvas.
	 */
	public final Displayable getDisplayable(String name) {
	  return this;
	}
}
