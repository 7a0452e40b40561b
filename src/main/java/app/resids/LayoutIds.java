/*
 * Holds a single public static int id, which any code can read or reassign.
 */
package app.resids;

public abstract class LayoutIds {
	public static int id = 2130903355;
}
