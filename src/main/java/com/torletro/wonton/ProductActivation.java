/*
 * Decides whether the app needs activation and how many trial days remain. It reads configuration
 * from string resources and keeps state both in default SharedPreferences and in a three-line file
 * on external storage. Key checks read the product code and product string from resources and hand
 * them, upper-cased, to a native routine from the loaded JNI library. checkRemainingDays
 * reconciles the stored trial window against the current clock and the file copy. It writes the
 * reconciled start, end and remaining milliseconds back to both stores through saveTrialDays, then
 * converts them to whole days.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torletro.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Scanner;

public class ProductActivation {
    private final static String TAG = ProductActivation.class.getSimpleName();
    private Activity mActivity;
    private static final String KEY_PREFERENCE_IS_ACTIVATED="isProductActivated";
    private static final String KEY_PREFERENCE_TRIAL_START_TIME="trialStartTime";
    private static final String KEY_PREFERENCE_TRIAL_END_TIME="trialEndTime";
    private static final String KEY_PREFERENCE_TRIAL_REMAININGDAYS="trialRemainingDays";
    /**
     * Built once at class load from the external storage root; the constructor creates the
     * directory if it is missing.
     */
    private static final String TRIAL_FOLDER = Environment.getExternalStorageDirectory() + "/TorleTro/data";
    private static final String TRIAL_FILENAME = "my.cache";

    static {
        // Loaded when the class is initialised; if the library cannot be found, loading throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("activation-jni");
    }

    public ProductActivation(Activity activity) {
        mActivity = activity;
        File direct = new File(TRIAL_FOLDER);
        if (!direct.exists()) {
            direct.mkdirs();
        }
    }

    public int validateActivationKey(String keyText) {
        Resources res = mActivity.getResources();
        // getIdentifier returns 0 for a missing resource name, and getText then throws
        // Resources.NotFoundException, which this method does not catch.
        String productCode = (String) res.getText(res.getIdentifier("CONFIG_PRODUCT_CODE", "string", mActivity.getPackageName()));
        String productString = (String) res.getText(res.getIdentifier("CONFIG_PRODUCT_STRING", "string", mActivity.getPackageName()));
        // Locale.US keeps upper-casing independent of the device locale, so all three strings
        // reach the native check in the same case.
        return validateActivationKey(productCode.toUpperCase(Locale.US), productString.toUpperCase(Locale.US), keyText.toUpperCase(Locale.US));
    }

    public int isActivated() {
        // Starts at 1, so a missing CONFIG_ACTIVATION resource leaves activation skipped.
        int productActivated = 1; // 0: need;     1: skip
        try {
            Resources res = mActivity.getResources();
            String configActivated = (String) res.getText(res.getIdentifier("CONFIG_ACTIVATION", "string", mActivity.getPackageName()));
            Logger.debug(TAG, "CONFIG_ACTIVATION = " + configActivated);
            if (null != configActivated && configActivated.equals("1")) {
                productActivated = 0;
            }
        } catch (android.content.res.Resources.NotFoundException e) {
            android.util.Log.e("Update","[Update]android.content.res.Resources.NotFoundException");
        }

        // Returns 0 only when CONFIG_ACTIVATION is "1" and the stored flag is not set. Config "1"
        // with the flag false gives 0, config "1" with the flag true gives 1, and config "0" gives
        // 1 whatever the flag.
        if (productActivated==0 && !checkIsActivated())
            productActivated = 0;
        else
            productActivated = 1;

        return productActivated;
    }

    private boolean checkIsActivated() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        boolean isActivated = settings.getBoolean(KEY_PREFERENCE_IS_ACTIVATED, false);
        return isActivated;
    }

    public void setActivated(int activated) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = settings.edit();
        // Any positive value marks the product activated; zero or a negative value clears the
        // flag.
        editor.putBoolean(KEY_PREFERENCE_IS_ACTIVATED, (activated>0)?true:false);
        editor.commit();
    }

    public int checkRemainingDays() {
        int remainingDays = 0;
        try {
            Resources res = mActivity.getResources();
            String configTrialDays = (String) res.getText(res.getIdentifier("CONFIG_TRIAL_DAYS", "string", mActivity.getPackageName()));
            Logger.debug(TAG, "CONFIG_TRIAL_DAYS = " + configTrialDays);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
            File file = new File(TRIAL_FOLDER, TRIAL_FILENAME);

            // CONFIG_TRIAL_DAYS must parse as a number; "30" gives 30 × 86,400,000 = 2,592,000,000
            // ms. A non-numeric value throws NumberFormatException, which the catch below does not
            // handle.
            long dayMillis = Long.valueOf(configTrialDays) * 24*60*60*1000L;
            long currentTimeMillis = System.currentTimeMillis();
            // On the first run none of the three keys exist, so start is now, remaining is the
            // full period and end is start plus remaining. Current then equals start, so the final
            // else branch runs and nothing changes.
            long startTimeMillis = settings.getLong(KEY_PREFERENCE_TRIAL_START_TIME, currentTimeMillis);
            long remainingDaysMillis = settings.getLong(KEY_PREFERENCE_TRIAL_REMAININGDAYS, dayMillis);
            long endTimeMillis = settings.getLong(KEY_PREFERENCE_TRIAL_END_TIME, startTimeMillis+remainingDaysMillis);
            // Inside the window, the stored start moves to now and remaining shrinks to the time
            // left until the fixed end. For example, 10.5 days into a 30-day trial, remaining
            // becomes 19.5 days, reported as 20.
            if (currentTimeMillis > startTimeMillis && currentTimeMillis < endTimeMillis) {
                Logger.debug(TAG, "1 CONFIG_TRIAL_DAYS currentTime_ms: " + currentTimeMillis + " startTime_ms: " +startTimeMillis + " endTime_ms: " + endTimeMillis);
                startTimeMillis = currentTimeMillis;
                long nextRemainingDays = endTimeMillis - startTimeMillis;
                remainingDaysMillis = remainingDaysMillis > nextRemainingDays ? nextRemainingDays : remainingDaysMillis;
            } else if (currentTimeMillis > endTimeMillis) {
                Logger.debug(TAG, "2 CONFIG_TRIAL_DAYS currentTime_ms: " + currentTimeMillis + " startTime_ms: " +startTimeMillis + " endTime_ms: " + endTimeMillis);
                remainingDaysMillis = 0;
            } else if (currentTimeMillis < startTimeMillis) {
                Logger.debug(TAG, "3 CONFIG_TRIAL_DAYS currentTime_ms: " + currentTimeMillis + " startTime_ms: " +startTimeMillis + " endTime_ms: " + endTimeMillis);
                startTimeMillis = currentTimeMillis;
                endTimeMillis = startTimeMillis + remainingDaysMillis;
                Logger.debug(TAG, "3 CONFIG_TRIAL_DAYS currentTime_ms: " + currentTimeMillis + " startTime_ms: " +startTimeMillis + " endTime_ms: " + endTimeMillis);
            } else {
                Logger.debug(TAG, "4 CONFIG_TRIAL_DAYS currentTime_ms: " + currentTimeMillis + " startTime_ms: " +startTimeMillis + " endTime_ms: " + endTimeMillis);
            }

            if (!file.exists()) {
                saveTrialDays(startTimeMillis, endTimeMillis, remainingDaysMillis, file, currentTimeMillis);
                // Dividing by a float day length and taking the ceiling counts any partial day as
                // a whole one; 0 ms gives 0.
                remainingDays = (int)Math.ceil(remainingDaysMillis/ (float)(24*60*60*1000L));
            }
            else {
                long fileStartTimeMillis = 0;
                long fileEndTimeMillis = 0;
                long fileRemainingDaysMillis = 0;
                try {
                    Scanner scanner = new Scanner(file);
                    int count = 0;
                    long nextLong = 0L;
                    // Reads at most three longs in the order saveTrialDays writes them: start,
                    // end, remaining. The file's remaining value replaces the in-memory one if it
                    // is smaller. Values not read stay 0, including when the file cannot be
                    // opened.
                    while(scanner.hasNextLong()) {
                        nextLong = scanner.nextLong();
                        if (count==0)
                            fileStartTimeMillis = nextLong;
                        else if (count==1)
                            fileEndTimeMillis = nextLong;
                        else if (count==2) {
                            fileRemainingDaysMillis = nextLong;
                            remainingDaysMillis = Math.min(remainingDaysMillis, fileRemainingDaysMillis);
                        }

                        Logger.debug(TAG, "CONFIG_TRIAL_DAYS = nextLine: " + nextLong);

                        if (count==2)
                            break;
                        count++;
                    }

                    scanner.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Compares the preference-derived start against the file's window. With an empty
                // or unreadable file both file values are 0, so start is above fileEnd and
                // remaining becomes 0.
                if (startTimeMillis>fileStartTimeMillis && startTimeMillis<fileEndTimeMillis) {
                    long nextRemainingDays = fileEndTimeMillis - startTimeMillis;
                    if (remainingDaysMillis > nextRemainingDays) {
                        remainingDaysMillis = nextRemainingDays;
                        endTimeMillis = startTimeMillis+remainingDaysMillis;
                    }
                    Logger.debug(TAG, "1 File CONFIG_TRIAL_DAYS = remainingDays_ms: " + remainingDaysMillis);
                } else if (startTimeMillis<fileStartTimeMillis) {
                    endTimeMillis = startTimeMillis+remainingDaysMillis;
                    Logger.debug(TAG, "2 File CONFIG_TRIAL_DAYS = remainingDays_ms: " + remainingDaysMillis);
                } else if (startTimeMillis>fileEndTimeMillis) {
                    remainingDaysMillis = 0;
                    Logger.debug(TAG, "3 File CONFIG_TRIAL_DAYS = remainingDays_ms: " + remainingDaysMillis);
                } else {
                    // Reached only when start equals the file's start or end; end can only shrink
                    // here.
                    endTimeMillis = Math.min(endTimeMillis, startTimeMillis+remainingDaysMillis);
                    Logger.debug(TAG, "4 File CONFIG_TRIAL_DAYS = remainingDays_ms: " + remainingDaysMillis);
                }

                saveTrialDays(startTimeMillis, endTimeMillis, remainingDaysMillis, file, currentTimeMillis);

                remainingDays = (int)Math.ceil(remainingDaysMillis/ (float)(24*60*60*1000L));
            }
        } catch (android.content.res.Resources.NotFoundException e) {
            android.util.Log.e("Update","[Update]android.content.res.Resources.NotFoundException");
        }

        return remainingDays;
    }

    /**
     * Writes the same three values to preferences and then to the file, one per line in the order
     * checkRemainingDays reads them back. A failed file write is only printed, and the preferences
     * stay updated.
     */
    private void saveTrialDays(long startTimeMillis, long endTimeMillis, long remainingDaysMillis, File file, long currentTimeMillis) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(KEY_PREFERENCE_TRIAL_START_TIME, startTimeMillis);
        editor.putLong(KEY_PREFERENCE_TRIAL_END_TIME, endTimeMillis);
        editor.putLong(KEY_PREFERENCE_TRIAL_REMAININGDAYS, remainingDaysMillis);
        editor.commit();

        String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(startTimeMillis);
        String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(endTimeMillis);
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(currentTimeMillis);
        Logger.debug(TAG, "CONFIG_TRIAL_DAYS = " + currentTime+ " "+startTime+ " "+startTimeMillis+ " "+endTime+" remainingDays: " + remainingDaysMillis / (float) (24*60*60*1000L));

        try {
            PrintWriter p = new PrintWriter(file);
            p.println(startTimeMillis);
            p.println(endTimeMillis);
            p.println(remainingDaysMillis);
            p.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public native int validateActivationKey(String productCode,String productString,String keyText);
}
