package lib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas subclass used only to query display capabilities; its lifecycle methods and paint do
 * nothing.
 */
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
        // Array size must match the six items filled in below.
        SpecNode[] items = new SpecNode[6];
        SpecNode node;

        // Type 17 marks a boolean item that the XML export writes as true or false.
        node = new SpecNode("ui.isDoubleBuffered", "Double Buffering", isDoubleBuffered(), (byte) 17);
        items[0] = node;

        node = new SpecNode("ui.hasPointerEvents", "Pointer", hasPointerEvents(), (byte) 17);
        items[1] = node;

        node = new SpecNode("ui.hasPointerMotionEvents", "Pointer Motion", hasPointerMotionEvents(),
            (byte) 17);
        items[2] = node;

        node = new SpecNode("ui.hasRepeatEvents", "Key Repeating", hasRepeatEvents(), (byte) 17);
        items[3] = node;


        // Width and height are reported as integers with unit 0 and type 6, and may be smaller
        // than the physical screen.
        node = new SpecNode("ui.displayWidthLimited", "Limited Screen Width", getWidth(), (byte) 0,
            (byte) 6);
        items[4] = node;


        node = new SpecNode("ui.displayHeightLimited", "Limited Screen Height", getHeight(), (byte) 0,
            (byte) 6);
        items[5] = node;

        return items;
    }


    public final void paint(Graphics graphics)
    {
    }
}
