/*
 * Reads birthday events from the contacts data table, optionally limited to one account. getEvents
 * returns only the birthdays whose getNextAnniversary time falls inside a window.
 * getUnParsedBirthdays returns every birthday row, with millis 0 for dates that cannot be turned
 * into a time. Both methods share getList, so accountName and accountType must be set through the
 * setters before either method is called for the filter to apply. The constructor sets the
 * inherited mTime field to the current time.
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

import com.evvefen.android.domain.Birthday;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.birthday.R;

import java.util.ArrayList;
import java.util.List;

public class ContactBirthdaysService extends AbstractContactEventService {

  private static final String TAG = "ContactBirthdaysService";
  
  /**
   * Filtering by account happens only when both fields are non-null and neither equals "All";
   * otherwise every account's birthdays are read.
   */
  String accountName;
  String accountType;
  
  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public String getAccountType() {
    return accountType;
  }

  public void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  public ContactBirthdaysService(Context context, SharedPreferences sharedPreferences) {
    super(context, sharedPreferences);
    // mTime holds the moment the service was built, and nothing in this class updates it
    // afterwards.
    mTime = new Time();
    mTime.set(System.currentTimeMillis());
   
  }

  // Testing
  private Birthday getTestBirthday(){
  
    // Builds a Birthday from a fixed date string and logs several fields of the parsed Time.
    Time time = parseAnniversaryDate("1982-11-11T00:00:00.000Z");
    if(time!=null)
      Log.d(TAG," time:"+time.toString());
    else
      Log.d(TAG,"parse failed");            
    
    Time n = getNextAnniversary(time);
    long millis = n.toMillis(true);
    // No list hands this entry to callers.
    Birthday b = new Birthday("test", -65536, millis, 2, "1982-11-11T00:00:00.000Z", "22");
    
    Log.d(TAG,"time2:"+time);
    Log.d(TAG,"time2:"+time.allDay);
    Log.d(TAG,"time2:"+time.hour);
    Log.d(TAG,"time2:"+time.gmtoff);
    Log.d(TAG,"time2:"+time.timezone);
    
    
    return b;
    
  }
  
  @Override
  public List<DateRow> getEvents(long startTime, long endTime) {

    // The default color -512 applies when the preference is unset, unlike the -1 default in
    // getUnParsedBirthdays.
    int color = getSharedPreferences().getInt(getContext().getString(R.string.contact_birthdays_color_uri),
        -512);
        
    List<DateRow> birthdays =
      new ArrayList<DateRow>();

    Cursor cursor = getList();
    long millis = 0;
    try {
      // A null cursor from getList ends the loop at once, so the result is an empty list.
      while (cursor != null && cursor.moveToNext()) {
        
        
        String birthdayValue = cursor.getString(cursor.getColumnIndex(Event.START_DATE));
        Time time = null;
        if(birthdayValue!=null){
          time = parseAnniversaryDate(birthdayValue);
          // When parsing fails, the display name is logged so the contact with the bad date can be
          // found.
          if(time==null)
            Log.d(TAG,cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))+" parse failed");
        
        }
        
        
        if(time!=null){
          Time nextAnniversary = getNextAnniversary(time);
          millis = nextAnniversary.toMillis(true);
          // The window is half-open: an event whose millis equal endTime is excluded.
          if (millis >= startTime && millis < endTime) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            String newBirthdayValue = finalizeEventValue(time,
                cursor.getString(cursor.getColumnIndex(Event.START_DATE)));
            // A non-numeric CONTACT_ID throws here; the outer catch then stops the scan and
            // returns the rows collected so far.
            Birthday birthday = new Birthday(name, color, millis,
                Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))),
                newBirthdayValue, cursor.getString(cursor.getColumnIndex("lookup")));
            // Entries that Birthday.equals considers equal are added only once.
            if (birthdays.contains(birthday) == false) {
              birthdays.add(birthday);
            }
          }
        }else{
          Log.d(TAG,"could not parse: "+birthdayValue);
        }

      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) { cursor.close(); }
    }

    return birthdays;
  }
  
  
  /**
   * Returns every birthday row, including rows with a null or unparseable date. Those rows get
   * millis 0 in place of a next-occurrence time, so callers can pick them out by that value.
   */
  public List<DateRow> getUnParsedBirthdays() {

    int color = getSharedPreferences().getInt(getContext().getString(R.string.contact_birthdays_color_uri),
        -1);
        
    List<DateRow> birthdays =
      new ArrayList<DateRow>();

    Cursor cursor = getList();
    long millis = 0;
    
    // This try has no catch, so an exception such as a bad CONTACT_ID reaches the caller, although
    // finally still closes the cursor.
    try {
      while (cursor != null && cursor.moveToNext()) {
        
        
        String birthdayValue = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
        
        boolean parseSucceeded=false;
        Time time = null;
        if(birthdayValue!=null){
          time = parseAnniversaryDate(birthdayValue);
          try{
           // A date whose millis come out as exactly 0 counts as unparsed, and catching
           // IllegalArgumentException keeps one bad date from ending the scan.
           millis= time != null ? time.toMillis(true) : 0;
           if(millis!=0){
             parseSucceeded=true;
           }
          }catch(IllegalArgumentException iae){
            iae.printStackTrace();
          }
        }
        
        
        if(parseSucceeded){
          if (time != null) {
            Time nextAnniversary = getNextAnniversary(time);
            millis = nextAnniversary.toMillis(true);
          }
        }else{
          // Zero is the marker for a date that could not be used.
          millis=0;
        }

          String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
          // time may be null here, so finalizeEventValue receives null for rows that failed to
          // parse.
          String newBirthdayValue = finalizeEventValue(time,
              cursor.getString(cursor.getColumnIndex(Event.START_DATE)));
          Birthday birthday = new Birthday(name, color, millis,
              Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))),
              newBirthdayValue, cursor.getString(cursor.getColumnIndex("lookup")));
          if (birthdays.contains(birthday) == false) {
            birthdays.add(birthday);
          }
      }
    } 
    finally {
      if (cursor != null) { cursor.close(); }
    }

    return birthdays;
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

    // The selection always starts with the MIME type and event type placeholders, and the account
    // clause is appended after them.
    final StringBuilder sb = new StringBuilder();
    sb.append(Data.MIMETYPE + "= ? AND " +
    		  ContactsContract.CommonDataKinds.Event.TYPE + " = ?");
    String[] selectionArgs = null;
    // The argument array must match the placeholder count: four values with the account clause and
    // two without it.
    if(accountName!=null && !accountName.equals("All") && accountType!=null && !accountType.equals("All")){
      sb.append("AND account_name = ? AND account_type = ?");
      selectionArgs = new String[] {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, 
    		  String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY), accountName, accountType};
    }else{
      selectionArgs = new String[] {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, 
    		  String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
    	  
    }
    
    
                     
    // The null sort order leaves the row order to the provider.
    final Cursor cursor = cr.query(contacts, projection,
                	      sb.toString(),
                      	selectionArgs, 
                      	null);
    
    return cursor;    
  }
  
  

}
