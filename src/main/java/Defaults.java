/**
 * Two mutable static settings: an integer level starting at 1 and an enabled flag starting true.
 */
final class Defaults {
	public static int level = 1;
	public static boolean enabled = true;
}
