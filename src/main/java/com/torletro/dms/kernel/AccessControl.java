/*
 * Decides whether a client may browse by its MAC address. The decision rests on shared preferences
 * holding an auto-allow flag and a string set of allowed MACs, and MAC comparisons ignore case
 * throughout. Each change reads the stored set into a new copy, edits it and writes it back with
 * commit. The editing methods are synchronized so that concurrent edits do not overwrite each
 * other. getMacFromCachedARP turns a client IP into the MAC these checks take.
 */
package com.torletro.dms.kernel;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.util.Logger;
import com.torletro.huf.IHufJS;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Which clients (by MAC address) may browse the media server: the saved allow list, or every
 * client while auto-allow is on. Both are kept in the preferences "DMS-AccessControl".
 */
class AccessControl {
	private static final String TAG = "AccessControl";
	private static final String sPreferenceName = "DMS-AccessControl";
	private static final String sAutoAllow = "AutoAllow";
	private static final String sAllowList = "AllowList";
	private static final String sARPFile = "/proc/net/arp";

	private final SharedPreferences mPreferences;

	public AccessControl(IHufJS hufJS) {
		mPreferences = hufJS.getActivity().getSharedPreferences(sPreferenceName, Context.MODE_PRIVATE);
	}

	public void setAutoAllow(boolean bEnable) {
		mPreferences.edit().putBoolean(sAutoAllow, bEnable).commit();
	}

	public boolean isAutoAllowAccess() {
		return mPreferences.getBoolean(sAutoAllow, false);
	}

	private Set<String> getAllowSet() {
		// Works on a copy, since Android expects the set returned by getStringSet not to be
		// modified.
		return new HashSet<String>(mPreferences.getStringSet(sAllowList, new HashSet<String>()));
	}

	public synchronized void allowDevice(String mac) {
		Set<String> set = getAllowSet();
		// An entry that differs only in letter case counts as present, so no case duplicate is
		// added.
		if (!contains(set, mac))
			set.add(mac);
		mPreferences.edit().putStringSet(sAllowList, set).commit();
	}

	public synchronized void blockDevice(String mac) {
		Set<String> set = getAllowSet();
		// Iterates over an array copy so entries can be removed during the loop. Every case
		// variant of the MAC is removed.
		for (String allowed : set.toArray(new String[set.size()])) {
			if (allowed.equalsIgnoreCase(mac))
				set.remove(allowed);
		}
		mPreferences.edit().putStringSet(sAllowList, set).commit();
	}

	public synchronized void blockAll() {
		mPreferences.edit().remove(sAllowList).commit();
	}

	public String[] getAllowAccessList() {
		Set<String> set = getAllowSet();
		return set.toArray(new String[set.size()]);
	}

	public boolean isAllowedMac(String mac) {
		// Auto-allow is checked first, so while it is on, even an empty list admits every MAC.
		return isAutoAllowAccess() || contains(getAllowSet(), mac);
	}

	private static boolean contains(Set<String> set, String mac) {
		for (String allowed : set) {
			if (allowed.equalsIgnoreCase(mac))
				return true;
		}
		return false;
	}

	/**
	 * The MAC of an IP from the kernel's ARP cache ("IP address  HW type  Flags  HW address ..."),
	 * or "" when it has none.
	 */
	public String getMacFromCachedARP(String ip) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(sARPFile));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] cols = line.trim().split("\\s+");
				// The header line fails the IP match, and short rows fail the column count. Rows
				// whose address column is all zeros are passed over, so a later matching row can
				// still be found.
				if (cols.length >= 4 && cols[0].equals(ip) && !cols[3].equals("00:00:00:00:00:00"))
					return cols[3];
			}
		} catch (IOException e) {
			Logger.debug(TAG, "[getMacFromCachedARP] " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// Also reached when the file cannot be read; the failure is logged, not thrown.
		return "";
	}
}
