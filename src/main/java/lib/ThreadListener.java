/*
 * Declares a single-method callback interface that is handed a Thread.
 */
package lib;

public interface ThreadListener {
	public void handle(Thread t);
}
