package midp20;

import lib.Measurement;
import lib.ModulePool;
import lib.SpecNode;
import lib.SysInfoModule;
import lib.TestImpl;

/**
 * Reports the full screen size: the canvas goes full screen and its items are registered with
 * the system information while it is ready.
 */
public final class FullScreenSysInfo extends BaseCanvas implements TestImpl, SysInfoModule {
  public FullScreenSysInfo() {
    super(false);
  }
  /**
   * Brings up the display; the name is not used.
   */
  public final Measurement[] createSteps(String name) {
    initDisplay();
    // Items are registered only when system information was requested; the test reports no
    // measurements.
    if (sysInfoRequested) {
      ModulePool.registerSysInfo(sysInfo, this);
    }
    return new Measurement[0];
  }
  public final SpecNode[] getItems() {
    return getOptions();
  }
  public final void activate() {
  }
  public final void prepare() {
  }
}
