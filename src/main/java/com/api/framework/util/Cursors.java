/*
 * Holds shared cursor constants that are created when the class loads. getPredefinedCursor hands
 * out one shared cursor per kind, so the same cursor object is used wherever the constant is.
 */
package com.api.framework.util;

import java.awt.Cursor;

/**
 * The shared cursors. Each is the predefined AWT cursor of its kind, so callers may compare them
 * by identity.
 */
public class Cursors
{
	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	public static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
}
