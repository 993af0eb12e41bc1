/*
 * Gives names to two constant ids, the default image and the placeholder image, so callers need
 * not hard-code the numbers.
 */
package unnamed;

// Resource ids
public final class ImageRes {
	public static final int DEFAULT_IMAGE = 2130968577;
	
	public static final int PLACEHOLDER_IMAGE = 2130968576;
}
