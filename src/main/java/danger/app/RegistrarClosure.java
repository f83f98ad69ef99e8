/*
 * Declares an empty package-private final class with no members or behavior.
 */
package danger.app;

final class RegistrarClosure {
}
