package danger.util;

import danger.ui.ListSelectMenu;

/**
 * Finds the entries that match the text typed into a TypeAheadTextField and puts them into the
 * field's ListSelectMenu, now or when a search started here completes.
 *
 * @see danger.ui.TypeAheadTextField
 */
public interface TextFinder {

	/**
	 * Searches for text and updates menu with the matches.
	 */
	public void search(ListSelectMenu menu, String text);
}
