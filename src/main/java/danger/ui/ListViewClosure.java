/*
 * Declares an empty, final, package-private class with no members.
 */
package danger.ui;

final class ListViewClosure {}
