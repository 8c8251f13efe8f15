/*
 * Orders two Folder objects by name with case-sensitive String.compareTo. addFolder uses it to
 * keep a folder's subFolders list sorted.
 */
package app.folder;

import java.util.Comparator;

/**
 * Sort Folders by name.
 *
 */
public class FolderNameComparator implements Comparator {

	public final Folder folder;

	public FolderNameComparator(final Folder folder) {

		this.folder = folder;
	}

	@Override
	public int compare(Object o1, Object o2) {

		final Folder folder1 = (Folder) o1;
		final Folder folder2 = (Folder) o2;

		return folder1.name.compareTo(folder2.name);
	}
}
