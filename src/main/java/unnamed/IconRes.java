/*
 * Exposes one constant integer id, ICON, so callers need not hard-code the number.
 */
package unnamed;

// Resource id
public final class IconRes {

	public static final int ICON = 2130837504;
}
