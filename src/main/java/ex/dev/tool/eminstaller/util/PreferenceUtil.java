/*
 * Wraps the app's default SharedPreferences in typed get and put helpers keyed by the KEY_
 * constants. Each put opens an editor, writes one value and commits it synchronously, ignoring
 * commit's boolean result, so a read right after a put sees the new value. Getters without a
 * default fall back to null for strings, false for booleans and 0 for ints and longs.
 */
package ex.dev.tool.eminstaller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil
{
	public static final String KEY_APPLY_SCHEDULE = "apply_schedule";
	public static final String KEY_SCHEDULE_ENTITY = "schedule_entity";
	public static final String KEY_SCHEDULE_TIME = "schedule_time";
	
	public static final String KEY_LAST_SYNC_DATE = "last_sync_date";
	public static final String KEY_DO_FACTORY_RESET = "factory_reset";
	public static final String KEY_DO_SCANNER_RESET = "scanner_reset";
	
	public static final String KEY_MORE_JOB_LIST = "have_more_job_list";
	public static final String KEY_JOB_POSITION = "job_position";
	public static final String KEY_EMLOG_FILE_NAME = "logfile_name";
	
	public static final String KEY_CONFIG_FILE_PATH = "config_file_path";

	private SharedPreferences mPref;
	private Context mContext;
	
	/**
	 * The preferences are fetched from the given context here, so every method afterwards reads
	 * and writes the app's default preference file, the same one any other instance of this class
	 * uses.
	 */
	public PreferenceUtil(Context c)
	{
		mContext = c;
		if(mPref == null)
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
	}
	
	public void putStringPreference(String key, String value)
    {
    	SharedPreferences.Editor ed = mPref.edit();
    	ed.putString(key, value);
    	ed.commit();
    	
    }
    
    public String getStringPreference(String key)
    {
    	return mPref.getString(key, null);
    }
    
    public String getStringPreference(String key, String value)
    {
    	return mPref.getString(key, value);
    }
    
    public void putBooleanPreference(String key, boolean value)
    {
    	SharedPreferences.Editor ed = mPref.edit();
    	ed.putBoolean(key, value);
    	ed.commit();
    	
    }
    
    public boolean getBooleanPreference(String key)
    {
    	return mPref.getBoolean(key, false);
    }
    
    public boolean getBooleanPreference(String key, boolean value)
    {
    	return mPref.getBoolean(key, value);
    }
    
    public int getIntPreference(String key)
    {
    	// Delegates with a default of 0, so a missing key and a stored 0 read the same.
    	return getIntPreference(key,  0);
    }
    
    public int getIntPreference(String key, int initValue)
    {
    	return mPref.getInt(key, initValue);
    }
    
    public void putIntPreference(String key, int newValue)
    {
    	SharedPreferences.Editor ed = mPref.edit();
    	ed.putInt(key, newValue);
    	ed.commit();
    	
    }
    
    public void putLongPreference(String key, long newValue)
    {
    	SharedPreferences.Editor ed = mPref.edit();
    	ed.putLong(key, newValue);
    	ed.commit();
    	
    }
    
    public long getLongPreference(String key)
    {
    	return mPref.getLong(key, 0);
    }
    
    /**
     * After removal the getters return their defaults again; for example getBooleanPreference then
     * gives false.
     */
    public void removePreference(String key)
    {
    	mPref.edit().remove(key).commit();
    }
}
