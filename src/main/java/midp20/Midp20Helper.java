/*
 * Gives empty thread-listener and module lifecycle callbacks, so it can be registered wherever
 * such an object is required; every method returns at once and keeps no state.
 */
package midp20;

import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.Module;
import lib.SystemInfo;
import lib.ThreadListener;

/**
 * A module and thread listener that does nothing.
 */
public final class Midp20Helper implements ThreadListener, Module {
  public final void handle(Thread t) {
  }
  public final void initialize(MIDlet midlet,ConfigFile settings,
                               SystemInfo si) {
  }
  public final void activate() {
  }
  public final void destroy() {
  }
  public final void deactivate() {
  }
}
