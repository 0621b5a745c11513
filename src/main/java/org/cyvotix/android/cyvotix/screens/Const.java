package org.cyvotix.android.cyvotix.screens;

/**
 * Constants related to screens.
 */
public final class Const
{
	/**
	 * Menu item has no associated menu.
	 */
	public static final int NO_MENU = -1;
}
