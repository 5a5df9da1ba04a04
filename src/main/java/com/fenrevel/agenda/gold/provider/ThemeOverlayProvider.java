/*
 * Renders nine-patch drawable resources into PNG files at a requested size, with optional alpha
 * and tint, and serves those files back read-only. insert and bulkInsert follow the same steps:
 * open the output (a skin file when a path is given, otherwise the app's private files), draw
 * through getBitmap, compress as PNG, then flush and close. openFile turns the URI path plus
 * ".png" into a skin file. Query, update and delete always throw.
 */
package com.fenrevel.agenda.gold.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.fenrevel.agenda.skin.util.SkinHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class ThemeOverlayProvider extends ContentProvider {

	/**
	 * These are the keys read from ContentValues. id is a drawable resource that must be a
	 * nine-patch, width and height size the bitmap, alpha and color are optional, and path chooses
	 * the output folder.
	 */
	private static final String FILENAME = "filename";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String ALPHA = "alpha";
	private static final String COLOR = "color";
	private static final String ID = "id";
	private static final String PATH = "path";
	
	
	
	
	

    final static public Uri CONTENT_URI = Uri.parse("content://com.fenrevel.agenda.gold.theme/images");
    public static final String EXTENSION = ".png";
    
	private static final int SINGLE_ROW = 2;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The matcher is used only by getType, and it accepts images followed by a numeric id.
		uriMatcher.addURI(CONTENT_URI.getAuthority(), "images/#", SINGLE_ROW);
	}
	
	public static final String[] rows = new String[]{"row_bg"};
	
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SQLException("This operation is now allowed");
	}

	@Override
	public String getType(Uri uri) {
		
		switch (uriMatcher.match(uri)){
			case SINGLE_ROW: 
				return "vnd.fenrevel.theme.cursor.image/vnd.fenrevel.theme.image";
			default: 
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}   
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// inserted is reassigned in every iteration that reaches compress, so an earlier result
		// never carries over into the count.
		boolean inserted = false;
		int count = 0;
		
		for(int i=0;i < values.length ; ++i)
		{
			
			
			String name = values[i].getAsString(FILENAME); 
			
			FileOutputStream fos = null;
			try {
				if(values[i].getAsString(PATH)!=null)
				{
					// For example, path "skins/blue" with filename "row_bg" resolves
					// "skins/blue/row_bg.png" through SkinHelper.getSkinFile.
					File f = SkinHelper.getSkinFile(values[i].getAsString(PATH)+"/"+name+EXTENSION);
					fos = new FileOutputStream(f);
				}
				else
				{
					// With no path, the file goes to the app's private storage in MODE_PRIVATE,
					// which replaces any existing file of the same name.
					fos = this.getContext().getApplicationContext().openFileOutput(name+EXTENSION, Context.MODE_PRIVATE);
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// An entry whose output could not be opened is skipped and not counted.
			if(fos == null)
				continue;
			
			try {
				// If getBitmap throws, the finally block still closes the stream, but the
				// exception leaves the loop. Files written for earlier entries remain in place.
				Bitmap bmp = getBitmap(values[i]);
				
				inserted = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(inserted)
				count++;
		}
		
		
		return count;
	}
	
	//---renders the nine-patch into a PNG file---
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The id is fixed, so every successful insert returns images/1 whatever the filename.
		int id = 1;
		
		String name = values.getAsString(FILENAME); 
		
		FileOutputStream fos = null;
		try {
			if(values.getAsString(PATH)!=null)
			{
				File f = SkinHelper.getSkinFile(values.getAsString(PATH)+"/"+name+EXTENSION);
				fos = new FileOutputStream(f);
			}
			else
			{
				fos = this.getContext().getApplicationContext().openFileOutput(name+EXTENSION, Context.MODE_PRIVATE);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Returns null when the output file cannot be opened.
		if(fos == null)
			return null;
		
		boolean added;
		try {
			Bitmap bmp = getBitmap(values);
			
			added = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
		 //If record is added successfully
		 if (added)
		 {
		  // The returned URI matches the images/# route, so getType accepts it.
		  return ContentUris.withAppendedId(CONTENT_URI, id);
		 }
		 
		 return null;
	}

	private Bitmap getBitmap(ContentValues values)
	{
		// A missing id, width or height makes getAsInteger return null, and unboxing it throws
		// NullPointerException. A drawable that is not a nine-patch throws ClassCastException at
		// the cast.
		int id = values.getAsInteger(ID);
		NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) this.getContext().getApplicationContext().getResources().getDrawable(id);
		// Width and height must be positive, or createBitmap throws. The new bitmap starts fully
		// transparent.
		Bitmap bmp = Bitmap.createBitmap(values.getAsInteger(WIDTH), values.getAsInteger(HEIGHT), Bitmap.Config.ARGB_8888);
		
		if(values.getAsInteger(ALPHA) != null)
		{	
			// Alpha is applied to the drawable in the 0–255 range, where 255 is opaque.
			ninePatchDrawable.setAlpha(values.getAsInteger(ALPHA));
		}
		 
		if(values.getAsInteger(COLOR) != null)
		{
			// SRC_ATOP tints only the pixels the drawable paints and keeps their transparency.
			ninePatchDrawable.setColorFilter(values.getAsInteger(COLOR), PorterDuff.Mode.SRC_ATOP );
		}
		
		// Setting bounds equal to the bitmap size makes the nine-patch stretch to fill it exactly.
		ninePatchDrawable.setBounds(0, 0, values.getAsInteger(WIDTH), values.getAsInteger(HEIGHT));
				
		Canvas canvas = new Canvas();
		canvas.setBitmap(bmp);
		ninePatchDrawable.draw(canvas);
		
		return bmp;
	}

	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new SQLException("This operation is now allowed");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new SQLException("This operation is now allowed");
	}
	
	@Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
		// Appends the extension to the URI path, e.g. a path of /images/5 becomes /images/5.png,
		// which SkinHelper resolves to a file.
		URI fileUri = URI.create(uri.getPath()+EXTENSION);
          
        File f = SkinHelper.getSkinFile(fileUri.getPath());
          
        // The file is always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
