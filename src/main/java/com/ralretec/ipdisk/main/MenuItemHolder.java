/*
 * Holds the icon and label views of one menu row.
 */
package com.ralretec.ipdisk.main;

import android.widget.ImageView;
import android.widget.TextView;

class MenuItemHolder {
	ImageView 	icon;
	TextView 	text;
}
