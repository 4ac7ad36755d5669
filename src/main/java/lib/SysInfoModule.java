/*
 * Declares a module that exposes its system information as SpecNode items.
 */
package lib;

public interface SysInfoModule extends Module
{
	public SpecNode[] getItems();
}
