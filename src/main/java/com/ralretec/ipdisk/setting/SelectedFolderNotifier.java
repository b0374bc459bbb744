/*
 * Callback through which a folder list reports the selected row index.
 */
package com.ralretec.ipdisk.setting;

public interface SelectedFolderNotifier {
	public void SelectedIndex(int index);
}
