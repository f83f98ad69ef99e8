package danger;

/**
 * Marker for classes that use the system string resources; the lookups pass the ids as numbers.
 */
public interface SystemStrings {
}
