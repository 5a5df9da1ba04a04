/*
 * Holds the drawable resource ids a widget is drawn with, filled in by the skin helper; every
 * field is a plain mutable int.
 */
package com.fenrevel.agenda.skin;

/**
 * The drawable resources a widget is drawn with: backgrounds of its parts, the toolbar icons and
 * the symbol beside each row.
 */
public class ResourceSkin {
	public int topToolbarButtonIcon1;
	public int topToolbarButtonIcon2;
	public int topToolbarButtonIcon3;
	public int toolbarButtonIcon1;
	public int toolbarButtonIcon2;
	public int toolbarButtonIcon3;
	public int headerBackground;
	public int footerBackground;
	public int middleBackground;
	public int rowBackground;
	public int colorBackground;
	public int dayRowBackground;
	public int rightButtonBackground1;
	public int rightButtonBackground2;

	/**
	 * This is the only setter; all other fields are assigned directly.
	 */
	public void setColorBackground(int colorBackground) {
		this.colorBackground = colorBackground;
	}
}
