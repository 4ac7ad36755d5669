/*
 * Canvas used only to query display capabilities. Its lifecycle methods and paint do nothing, and
 * each call to getItems returns a new array of six SpecNode items: four boolean capabilities plus
 * the canvas width and height.
 */
package lib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class CanvasSysInfo extends Canvas implements SysInfoModule
{
    public final void initialize(MIDlet midlet, ConfigFile cfg, SystemInfo sysInfo)
    {
        // Nothing to do
    }


    public final void activate()
    {
        // Nothing to do
    }

    public final void destroy()
    {
        // Nothing to do
    }


    public final void deactivate()
    {
        // Nothing to do
    }


    // Report the capabilities of the canvas as system info items
    public final SpecNode[] getItems()
    {
        // The array size must match the six assignments below; any slot left unassigned would stay
        // null.
        SpecNode[] items = new SpecNode[6];

        items[0] = new SpecNode("ui.isDoubleBuffered", "Double Buffering", isDoubleBuffered(), (byte) 17);

        items[1] = new SpecNode("ui.hasPointerEvents", "Pointer", hasPointerEvents(), (byte) 17);

        items[2] = new SpecNode("ui.hasPointerMotionEvents", "Pointer Motion", hasPointerMotionEvents(),
            (byte) 17);

        items[3] = new SpecNode("ui.hasRepeatEvents", "Key Repeating", hasRepeatEvents(), (byte) 17);


        // Width and height come from the canvas itself, so the values reported are those the
        // canvas has when getItems runs.
        items[4] = new SpecNode("ui.displayWidthLimited", "Limited Screen Width", getWidth(), (byte) 0,
            (byte) 6);


        items[5] = new SpecNode("ui.displayHeightLimited", "Limited Screen Height", getHeight(), (byte) 0,
            (byte) 6);

        return items;
    }


    public final void paint(Graphics graphics)
    {
    }
}
