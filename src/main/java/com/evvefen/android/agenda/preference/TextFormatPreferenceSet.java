/*
 * Turns three stored text pieces (prefix, parentheses, suffix) into a label, and groups the three
 * edit fields that set them. initAttrs registers attribute defaults under the same suffix keys the
 * fields use, which initEditTextPreference and setSummaries later read back from mDefaults.
 * addPreferences creates each field that is still needed or reuses the one already stored under
 * the same key, then fills all three summaries. The static methods read the same keys from
 * SharedPreferences and substitute the %a and %t wildcards, leaving out the parentheses piece when
 * the age is blank.
 */
package com.evvefen.android.agenda.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.evvefen.android.agenda.R;
import com.evvefen.android.preference.CheckablePreferenceSet;
import com.evvefen.android.preference.TextFormat;

public class TextFormatPreferenceSet extends CheckablePreferenceSet {
    private static final String TAG = "TextFormatPreferenceSet";
	public final static String PREFIX_KEY = "_prefix";
	public final static String SUFFIX_KEY = "_suffix";
	public final static String PARENTHESES_KEY = "_parentheses";

	public final static String TITLE_WILDCARD = "%t";
	public final static String AGE_WILDCARD = "%a";
	public final static String CUSTOM_LABEL_WILDCARD = "%c";
	/**
	 * With an age of "30" this default becomes "(30)" in buildString.
	 */
	public static final String PARENTHESES_DEFAULT = "(" + AGE_WILDCARD + ")";
    public static final String SUFFIX_DEFAULT = "";
	
	private float mDensity = 0;

	EditTextPreference prefixEditText;
	EditTextPreference suffixEditText;
	EditTextPreference parenthesesEditText;
	/**
	 * Dialog message read from the android:dialogMessage attribute and shared by all three edit
	 * fields; null is shown as an empty message.
	 */
	String message;
	
	public TextFormatPreferenceSet(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// The group itself takes mKeyPrefix as its key, so each child key is that prefix plus a
		// suffix key such as "_prefix".
		setKey(mKeyPrefix);
	}

	private void init() {
		mDensity = getContext().getResources().getDisplayMetrics().density;
		setOnPreferenceClickListener(this);
	}	


	@Override
	protected void initAttrs(AttributeSet attrs) {
		super.initAttrs(attrs);
		message = getStringFromAttr(attrs, "http://schemas.android.com/apk/res/android",
				"dialogMessage");
		// Each default is registered under the bare suffix key, the same key used later with
		// mDefaults.get in initEditTextPreference and setSummaries.
		setDefaultString(attrs, PREFIX_KEY, "prefixDefaultValue");
		setDefaultString(attrs, PARENTHESES_KEY, "parenthesesDefaultValue");
        setDefaultString(attrs, SUFFIX_KEY, "suffixDefaultValue");
	}

	private void initEditTextPreference(EditTextPreference editTextPreference,
			String key, int title) {
		setPreferenceTitle(editTextPreference, title);
		// With mKeyPrefix "name" the key is "name_prefix", the same key buildFormattedString reads
		// as key + PREFIX_KEY.
		editTextPreference.setKey(mKeyPrefix + key);
		Log.d(TAG, "message:" + message);
		editTextPreference
				.setDialogMessage(message == null ? "" : message);
		// A missing default becomes "", so the field never gets a null default value.
		editTextPreference
				.setDefaultValue(mDefaults.get(key) == null ? ""
						: mDefaults.get(key));
		
		addPreference(editTextPreference);
	}

	
	public void setDependencies() {
		
	}

	@Override
	protected void addPreferences() {
		initializePreferences();
		setSummaries();
	}

	private void initializePreferences() {
		if (shouldAddPreference(PREFIX_KEY)) {
			prefixEditText = new EditTextPreference(getContext());
			initEditTextPreference(prefixEditText, PREFIX_KEY, R.string.prefix);
		} else {
			// When the field is not added, the one already in the set under the full key is
			// reused, so all three fields are assigned on both paths.
			prefixEditText = (EditTextPreference) findPreference(mKeyPrefix + PREFIX_KEY);
		}
		if (shouldAddPreference(PARENTHESES_KEY)) {
			parenthesesEditText = new EditTextPreference(getContext());
			initEditTextPreference(parenthesesEditText, PARENTHESES_KEY,
					R.string.parentheses);
		} else {
			parenthesesEditText = (EditTextPreference) findPreference(mKeyPrefix + PARENTHESES_KEY);
		}

		if (shouldAddPreference(SUFFIX_KEY)) {
			suffixEditText = new EditTextPreference(getContext());
			initEditTextPreference(suffixEditText, SUFFIX_KEY, R.string.suffix);
		} else {
			suffixEditText = (EditTextPreference) findPreference(mKeyPrefix + SUFFIX_KEY);
		}
	}

	/**
	 * All three edit texts exist here, added or already in the set. An empty stored text shows
	 * the default from the attributes instead.
	 */
	private void setSummaries() {
		String prefixString = TextUtils.isEmpty(prefixEditText.getText()) ?(String) mDefaults.get(PREFIX_KEY) : prefixEditText.getText();
		String parenthesesString = TextUtils.isEmpty(parenthesesEditText.getText()) ? (String) mDefaults.get(PARENTHESES_KEY) :  parenthesesEditText.getText();
        String suffixString = TextUtils.isEmpty(suffixEditText.getText())?(String) mDefaults.get(SUFFIX_KEY) : suffixEditText.getText(); 
		
		// The superclass helper's result is handed to setSummary, which puts "Current value " in
		// front of it.
		setSummary(prefixEditText, getSummaryFromEditTextPreference(
				prefixEditText, prefixString));
		setSummary(parenthesesEditText, getSummaryFromEditTextPreference(
				parenthesesEditText, parenthesesString));
		setSummary(suffixEditText, getSummaryFromEditTextPreference(
				suffixEditText, suffixString));
		
		
	}
	
	/**
	 * A null preference is ignored; a null value prints as "null" through String.valueOf.
	 */
	protected void setSummary(Preference p, Object newValue){
  	  if(p!=null){
  	    p.setSummary("Current value "+String.valueOf(newValue));
  	  }
  	}
	
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	  // The summary is updated before the superclass decides the return value.
	  setSummary(preference, newValue);
		return super.onPreferenceChange(preference, newValue);
	}	

	
	/**
	 * Each piece is read from key plus its suffix key; a piece with nothing stored falls back to
	 * the matching field of defaults.
	 */
	public static String buildFormattedString(SharedPreferences prefs, TextFormat defaults, String key, String age, String title) {
		TextFormat tf = new TextFormat.Builder()
		  .prefix(prefs.getString(key + PREFIX_KEY, defaults.prefix))
		  .parentheses(prefs.getString(key + PARENTHESES_KEY, defaults.parentheses))
		  .suffix(prefs.getString(key + SUFFIX_KEY, defaults.suffix))
		  .build();
		  
		return buildString(tf, age, title);
		
	}
	
	/**
	 * Example: prefix "%t ", parentheses "(%a)", suffix "", age "30", title "Party" gives "Party
	 * (30)". %a is replaced before %t, so a "%t" inside age is itself replaced by the title; %c is
	 * not replaced here.
	 */
	public static String buildString(TextFormat tf, String age, String title){
	  StringBuilder name = new StringBuilder();
    name.append(tf.prefix
        .replace(AGE_WILDCARD, age).replace(TITLE_WILDCARD, title));
  
    // Trimming makes an age of only spaces count as empty, so "Party " is returned with no
    // parentheses.
    if(!TextUtils.isEmpty(age.trim())){
        name.append(tf.parentheses
            .replace(AGE_WILDCARD, age).replace(TITLE_WILDCARD, title)); 
    }
      
    name.append(tf.suffix
        .replace(AGE_WILDCARD, age).replace(TITLE_WILDCARD, title));

    return name.toString();
    
	}

}
