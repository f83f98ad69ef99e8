package danger.app;

/**
 * Marker for classes that use the system resource ids.
 */
public interface ResourceIDs {
}
