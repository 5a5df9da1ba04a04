/*
 * Write-mostly content provider that renders nine-patch drawables into PNG files and serves them
 * back for reading. insert and bulkInsert take ContentValues naming a drawable resource, a target
 * size, optional alpha and tint, a file name and an optional directory. getBitmap draws the
 * tinted, stretched drawable onto a fresh bitmap, which is compressed to PNG either under
 * SkinHelper's skin location or in app-private storage. openFile later opens a PNG by appending
 * .png to the request URI's path. query, update and delete always throw.
 */
package com.fenrevel.agenda.provider;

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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class ThemeOverlayProvider extends ContentProvider {
    /**
     * Table columns
     */
    
    public static final String EXTENSION = ".png";
    
    /**
     * getBitmap unboxes ID, WIDTH and HEIGHT, so they must be present; ALPHA, COLOR and PATH may
     * be absent, and FILENAME plus .png forms the output name.
     */
    private static final String ID = "id";
    private static final String ALPHA = "alpha";
    private static final String COLOR = "color";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String FILENAME = "filename";
    private static final String PATH = "path";    
    
    public static final String[] rows = { "row_bg" };
    
      
    /**
     * Constants to identify the requested operation
     */
    
    private static final int SINGLE_ROW = 2;
    
    /**
     * URI for which this Provider is responsible
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenrevel.agenda.theme/images");
    
    /**
     * The UriMatcher to use for matching URI requests to various data columns
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        // The # wildcard accepts only a numeric last segment, such as images/3; getType throws for
        // anything else.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "images/#", SINGLE_ROW);
    }
    
    @Override
    public boolean onCreate() {
        return true;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SQLException("This operation is now allowed");
    }
    
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SINGLE_ROW:
                return "vnd.fenrevel.theme.cursor.image/vnd.fenrevel.theme.image";
        
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
    
    /*
     * Expected values: ID, ALPHA, COLOR, WIDTH, HEIGHT, FILENAME and PATH
     */
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        boolean succeeded = false;
        int inserted = 0;
        for(int i = 0; i < contentValues.length; i++){
            String fileName = contentValues[i].getAsString(FILENAME);
            FileOutputStream fos = null;
            try {
                // With PATH "skins/blue" and FILENAME "row", the file is
                // SkinHelper.getSkinFile("skins/blue/row.png"); without PATH it is row.png in the
                // app's private files, and either way an existing file of that name is
                // overwritten.
                if(contentValues[i].getAsString(PATH) != null) {
                    fos = new FileOutputStream(SkinHelper.getSkinFile(contentValues[i].getAsString(PATH) + "/" + 
                            fileName + EXTENSION));
                } else {
                    fos = getContext().getApplicationContext().openFileOutput(
                            fileName + EXTENSION, Context.MODE_PRIVATE);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // An entry whose file cannot be opened is skipped and not counted, so the result can
            // be lower than the array length.
            if (fos == null)
                continue;
            
            try {
                // If getBitmap throws, for instance on a missing ID or a drawable that is not a
                // nine-patch, the finally block still closes the stream, but the exception ends
                // the whole batch and the files already written stay.
                succeeded = (getBitmap(contentValues[i]))
                        .compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // succeeded is reassigned for every entry that reaches compress, so one entry's result
            // never carries over to the next.
            if (succeeded)
                inserted++;
        }
        // Counts only entries whose PNG was compressed; three entries with one file that cannot be
        // opened and two good renders return 2.
        return inserted;
        
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
            String filename = contentValues.getAsString(FILENAME);
            FileOutputStream fos = null;
            boolean succeeded = false;
        try {
            if(contentValues.getAsString(PATH) != null) {
                fos = new FileOutputStream(SkinHelper.getSkinFile(contentValues.getAsString(PATH) + "/" + 
                        filename + EXTENSION));
            } else {
                fos = getContext().getApplicationContext().openFileOutput(
                        filename + EXTENSION, Context.MODE_PRIVATE);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // When the file cannot be opened, insert reports failure by returning null rather than
        // throwing.
        if (fos == null)
            return null;
        
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            succeeded = (getBitmap(contentValues))
                    .compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The returned URI always ends in id 1, whatever file was written, so it does not identify
        // the file.
        return succeeded ? ContentUris.withAppendedId(CONTENT_URI, 1) : null;
    }
    
    private Bitmap getBitmap(ContentValues contentValues) {
        // ID must be a drawable resource id of this app, and the cast below requires it to resolve
        // to a nine-patch.
        int id = contentValues.getAsInteger(ID);
            
        NinePatchDrawable ninepatchDrawable = (NinePatchDrawable)getContext().getApplicationContext().getResources().getDrawable(id);
        // The bitmap is exactly WIDTH by HEIGHT pixels and starts fully transparent, so any area
        // the drawable leaves uncovered stays transparent in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(contentValues.getAsInteger(WIDTH), 
                contentValues.getAsInteger(HEIGHT), 
                Bitmap.Config.ARGB_8888);
        if(contentValues.getAsInteger(ALPHA) != null) {
            // Alpha follows Drawable.setAlpha's range, where 0 is invisible and 255 is opaque.
            ninepatchDrawable.setAlpha(contentValues.getAsInteger(ALPHA));
        }
        
        if(contentValues.getAsInteger(COLOR) != null) {
            // SRC_ATOP paints COLOR, an ARGB int, only over the drawable's existing pixels, so the
            // tint keeps the nine-patch's shape and transparency.
            ninepatchDrawable.setColorFilter(contentValues.getAsInteger(COLOR), PorterDuff.Mode.SRC_ATOP);
        }
        
        // Bounds equal to the bitmap make the nine-patch stretch its scalable areas to fill the
        // whole image.
        ninepatchDrawable.setBounds(0, 
                0, 
                contentValues.getAsInteger(WIDTH), 
                contentValues.getAsInteger(HEIGHT));
        
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // The canvas draws straight into the bitmap, so the pixels are ready to compress as soon
        // as draw returns.
        ninepatchDrawable.draw(canvas);
        
        return bitmap;
    }
    

    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Rendered images are reachable only through openFile; there is no cursor view of them.
        throw new SQLException("This operation is now allowed");
    }
    
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new SQLException("This operation is now allowed");
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // A URI whose path is /images/4 becomes /images/4.png, which SkinHelper resolves to a
        // file.
        URI fileUri = URI.create(uri.getPath() + EXTENSION);
        
        // The mode argument is ignored and the file is always opened read-only; a missing file
        // surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(SkinHelper.getSkinFile(fileUri.getPath()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

}
