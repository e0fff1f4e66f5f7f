package support;

/**
 * Helper that the goods detail screen creates; the screen calls none of its members.
 */
public class DetailHelper {
}
