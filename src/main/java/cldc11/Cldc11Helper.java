/*
 * Module whose lifecycle methods do nothing and which, as a thread listener, interrupts each
 * thread it is handed while that thread is still alive.
 */
package cldc11;

import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.Module;
import lib.SystemInfo;
import lib.ThreadListener;

public final class Cldc11Helper implements ThreadListener, Module
{
    public Cldc11Helper()
    {
    }


    public final void initialize(MIDlet midlet, ConfigFile cfg, SystemInfo sysInfo)
    {
    }


    public final void activate()
    {
    }


    public final void destroy()
    {
    }

    public final void deactivate()
    {
    }

    // Interrupt the thread if it's still running
    public final void handle(Thread thread)
    {
        // A finished thread is skipped, since interrupting it would have no effect.
        if (thread.isAlive()) {
            thread.interrupt();
        }
    }
}
