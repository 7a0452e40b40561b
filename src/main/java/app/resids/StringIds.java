/*
 * Holds a single public static int id, shaped like LayoutIds, that any code can change.
 */
package app.resids;

public abstract class StringIds {
	public static int id = 2131952749;
}
