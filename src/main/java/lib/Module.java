/*
 * Lifecycle a pooled component follows under ModulePool: initialize, then activate and deactivate,
 * then destroy.
 */
package lib;

import javax.microedition.midlet.MIDlet;

public interface Module {

    public void initialize(MIDlet midlet, ConfigFile config, SystemInfo sysInfo);

    public void activate();

    public void deactivate();

    public void destroy();
}
