/*
 * Reads anniversary events from the contacts data table and turns them into Anniversary rows for a
 * time window. getEvents gets a cursor from getList, parses each start date with
 * parseAnniversaryDate, and passes the result to getNextAnniversary. It keeps a row only if that
 * result's millis fall inside the window. The inherited finalizeEventValue builds the stored date
 * text, and one color read from shared preferences is applied to every row.
 */
package com.evvefen.android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.domain.Anniversary;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.birthday.R;

import java.util.ArrayList;
import java.util.List;

public class ContactAnniversaryService extends AbstractContactEventService {

  private static final String TAG = "ContactAnniversaryService";
  
  public ContactAnniversaryService(Context context, SharedPreferences sharedPreferences) {
    super(context, sharedPreferences);
  }

  @Override
  public List<DateRow> getEvents(long startTime, long endTime) {

    // The color is looked up under a key taken from a string resource, and -512 is used when no
    // value is stored.
    int color = getSharedPreferences().getInt(getContext().getString(R.string.contact_anniversary_color_uri),
        -512);
        
    List<DateRow> anniversaries =
      new ArrayList<DateRow>();

    // getList may return null, and the loop guard then skips straight to returning an empty list.
    Cursor cursor = getList();

    long millis = 0;
    try {
      while (cursor != null && cursor.moveToNext()) {
        
        String anniversaryValue = cursor.getString(cursor.getColumnIndex(Event.START_DATE));
        Time time = null;
        if(anniversaryValue!=null){
          time = parseAnniversaryDate(anniversaryValue);
          if(time!=null)
            Log.d(TAG," time:"+time.toString());
          else
            Log.d(TAG,"parse failed");            
        }
        
        if(time!=null){
          Time nextAnniversary = getNextAnniversary(time);
          millis = nextAnniversary.toMillis(true);
          // The window is half-open, so with startTime 0 and endTime 1000 an event at 1000 is left
          // out while one at 999 is kept.
          if (millis >= startTime && millis < endTime) {
            String name = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
            String newAnniversaryValue = finalizeEventValue(time,
                cursor.getString(cursor.getColumnIndex(Event.START_DATE)));
            // CONTACT_ID is parsed as an int, so a non-numeric value throws; the catch below then
            // ends the scan and returns the rows gathered so far.
            Anniversary anniversary = new Anniversary(name, color, millis,
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))),
                newAnniversaryValue, cursor.getString(cursor.getColumnIndex("lookup")));
            // Duplicates, as judged by Anniversary.equals, are added only once.
            if (anniversaries.contains(anniversary) == false) {
              anniversaries.add(anniversary);
            }
          }
        }else{
          Log.d(TAG,"could not parse: "+anniversaryValue);
        }

      }
    } catch (Exception ex) {
      // Any exception stops the loop, but the list built up to that point is still returned.
      ex.printStackTrace();
    } finally {
      // The cursor is closed on every path, including when an exception was thrown.
      if (cursor != null) { cursor.close(); }
    }
    
    return anniversaries;
  }
  
  private Cursor getList()
  {
    Uri contacts = ContactsContract.Data.CONTENT_URI;
    final ContentResolver cr = getContext().getContentResolver();
    final String[] projection = new String[] {
                      ContactsContract.Data.CONTACT_ID, 
                      ContactsContract.Data.DISPLAY_NAME,
                      ContactsContract.CommonDataKinds.Event.START_DATE,
                      ContactsContract.Data.LOOKUP_KEY};

    // The placeholders bind the event MIME type and the anniversary type code, and the null sort
    // order leaves the row order to the provider.
    final Cursor cursor = cr.query(contacts, projection,
                      Data.MIMETYPE + "= ? AND " +
                      ContactsContract.CommonDataKinds.Event.TYPE + " = ? ",
                      new String[] {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)},
                      null);
    
    return cursor;    
  }
  
}
