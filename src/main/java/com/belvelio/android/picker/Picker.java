/*
 * Activity that shows a number-picker layout and an options menu with two entries, and gets the
 * chosen number back by acting as the dialog's listener. The dialog entry builds and shows a
 * NumberPickerDialog with this activity set as its OnNumberSetListener, so onNumberSet later logs
 * the value. The preferences entry starts PickerPreferences.
 */
package com.belvelio.android.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class Picker extends Activity implements NumberPickerDialog.OnNumberSetListener{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_picker_main);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.numberpicker_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	// handled stays false for any item id other than the two menu entries, so the method
    	// returns false and leaves that selection to other handlers.
    	boolean handled = false;
        switch (item.getItemId()) {
	        case R.id.menu_dialog_item:
	        	handled = true;
	        	NumberPickerDialog dialog = new NumberPickerDialog(this, -1, 5, 0, 200);
	        	dialog.setTitle(getString(R.string.dialog_picker_title));
	        	dialog.setOnNumberSetListener(this);
	        	dialog.show();
	                   
	        	break;
	        case R.id.menu_preferences_item:
	        	handled = true;
	        	startActivity(new Intent(this, PickerPreferences.class));
	        	break;
        }
        return handled;
    }

	@Override
	public void onNumberSet(int number) {
		Log.d("NumberPicker", "Number selected: " + number);	
	}
}
