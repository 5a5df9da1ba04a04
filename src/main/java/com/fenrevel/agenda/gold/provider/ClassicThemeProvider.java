/*
 * Read-only provider that publishes one row describing the Classic theme: its name, its version,
 * and android.resource URIs for the raw resources used for backgrounds, header, footer and icons.
 * Only the items path yields data. query returns null for any other URI, and getType throws for
 * one. Insert, update and delete always throw SQLException, so callers can only read.
 */
package com.fenrevel.agenda.gold.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;

public class ClassicThemeProvider extends ContentProvider {

	public static final String THEME_NAME = "Classic";
	public static final String ROW_CONTAINER_BG = "row_container_bg_classic";
	public static final String ROW_BG = "row_bg_classic";
	public static final String WIDGET_HEADER = "header_classic";
	public static final String WIDGET_FOOTER = "footer_classic";
	public static final String COLOR_ICON = "blank_icon";
	public static final String DATE_ICON = "date_icon";
	public static final String REFRESH_ICON = "refresh_icon";

    /**
     * Its authority and path must match the items route registered below, or query returns null.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenrevel.agenda.gold.classictheme/items");

    public static final String TAG = "AGENDA_WIDGET_CLASSIC_THEME";





    /**
     * Match code for the items path, the only route that query and getType handle.
     */
    private static final int SINGLE_ROW = 2;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	public static final String THEME_VERSION = "1";
	/**
	 * These are the cursor's column names. The first two are the theme name and version values
	 * themselves, so a reader looks those columns up by the strings "Classic" and "1". The order
	 * must match the values passed to addRow in query.
	 */
	public static final String[] rows = new String[]{THEME_NAME, THEME_VERSION, ROW_CONTAINER_BG, ROW_BG,WIDGET_HEADER,WIDGET_FOOTER,COLOR_ICON,DATE_ICON,REFRESH_ICON};

	static {
		uriMatcher.addURI("com.fenrevel.agenda.gold.classictheme", "items", SINGLE_ROW);
		// Codes 3 and 4 have no case in query or getType. A URI matching them gets a null cursor
		// from query and an IllegalArgumentException from getType.
		uriMatcher.addURI("com.fenrevel.agenda.gold.classictheme", "res", 3);
		uriMatcher.addURI("*", "*", 4);
	}



	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SQLException("This operation is now allowed");
	}

	@Override
	public String getType(Uri uri) {
        Log.d(TAG, "cursor4");

		// Every URI except the items route is rejected here with an exception, not a null.
		switch (uriMatcher.match(uri)){
			case SINGLE_ROW:
                Log.d(TAG, "cursor6");
				return "vnd.fenrevel.cursor.item/vnd.fenrevel.item";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SQLException("This operation is now allowed");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	//---for retrieving a single row---
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;
        Log.d(TAG, "cursor1");
		switch (uriMatcher.match(uri)) {
			case SINGLE_ROW:
                Log.d(TAG, "cursor2");
                cursor =  new  MatrixCursor(rows);
                cursor.addRow(new Object[]  {
                        THEME_NAME,
                        THEME_VERSION,
                        "android.resource://com.fenrevel.agenda/raw/"+ROW_CONTAINER_BG,
                        "android.resource://com.fenrevel.agenda/raw/"+ROW_BG,
                        "android.resource://com.fenrevel.agenda/raw/"+WIDGET_HEADER,
                        "android.resource://com.fenrevel.agenda/raw/"+WIDGET_FOOTER,
                        "android.resource://com.fenrevel.agenda/raw/"+COLOR_ICON,
                        "android.resource://com.fenrevel.agenda/raw/"+DATE_ICON,
						"android.resource://com.fenrevel.agenda/raw/"+REFRESH_ICON
                });
                Log.d(TAG, "cursor3");
                break;
            default:
                break;
		}
        // Stays null for any URI other than items, so callers must check for null before reading.
        return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new SQLException("This operation is now allowed");
	}
	
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException { 
	
		// Passes straight to the base implementation; this class defines no openFile of its own.
		return super.openAssetFile(uri, mode);
	}
}
