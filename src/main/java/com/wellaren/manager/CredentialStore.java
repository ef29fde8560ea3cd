/*
 * Stores one user name and one password per forum module in the private "credentials" preferences.
 * Keys are the account's moduleId plus a suffix, for example "1.userName". A read returns null
 * when nothing is stored.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.Account;

/**
 * Keeps each forum module's user name and password in SharedPreferences; null removes the value.
 */
public class CredentialStore {
	private final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(Account account) {
		return preferences.getString(account.moduleId + ".userName", null);
	}

	public void setUserName(Account account, String userName) {
		put(account.moduleId + ".userName", userName);
	}

	public String getPassword(Account account) {
		return preferences.getString(account.moduleId + ".password", null);
	}

	public void setPassword(Account account, String password) {
		put(account.moduleId + ".password", password);
	}

	/**
	 * A null value removes the key, so a later get returns null. apply() writes to disk
	 * asynchronously.
	 */
	private void put(String key, String value) {
		if (value == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}
}
