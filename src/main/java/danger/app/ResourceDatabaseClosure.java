/*
 * Carries one ResourceDatabase reference, fixed at construction.
 */
package danger.app;

final class ResourceDatabaseClosure {
    final ResourceDatabase database;
    
    ResourceDatabaseClosure(ResourceDatabase rdb) {
        database = rdb;
    }
}
