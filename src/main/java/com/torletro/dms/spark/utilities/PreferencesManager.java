/*
 * Reads booleans straight from the named private SharedPreferences and batches writes in one
 * Editor, which savePreferences commits in a single step and then discards.
 */
package com.torletro.dms.spark.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences of one name: edits are kept until savePreferences(). */
public class PreferencesManager
{
    private final SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    public PreferencesManager(Context context, String name)
    {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getPreferencesBoolean(String key, boolean defValue)
    {
        return mPreferences.getBoolean(key, defValue);
    }

    public void setPreferencesBoolean(String key, boolean value)
    {
        // The editor is made on the first set and reused, so several sets go out together in one
        // commit.
        if (mEditor == null)
            mEditor = mPreferences.edit();
        mEditor.putBoolean(key, value);
    }

    public void savePreferences()
    {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
