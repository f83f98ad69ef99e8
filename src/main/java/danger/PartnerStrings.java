package danger;

/**
 * Marker for classes that use the partner string resources; the lookups pass the ids as numbers.
 */
public interface PartnerStrings {
}
