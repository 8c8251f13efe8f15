/*
 * Keeps the app's settings in memory and writes them to the private preferences file "scn_prefs".
 * Four boolean settings share one byte in BitFlags: bit 0 is premium, bit 1 app lock, bit 2 first
 * launch and bit 3 rated. subData holds the subscription expiry as Base64 text of epoch
 * milliseconds, and validateSub compares it with the current time to set or clear the premium bit.
 * A password is checked by hashing a key derived from it with keySalt and comparing the hash to
 * cipherData.
 */
package app.settings;

import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.util.BitFlags;

import java.security.MessageDigest;
import java.util.Date;

public class AppSettings {
	public enum SettingKey {
		app_premium, app_lock,
		paper_size,
		cipher_data, key_salt,
		first_launch,
		sub_type, sub_data, rated_app
	}

	public BitFlags flags;

	public PaperSetting paperSetting;

	public byte[] cipherData;
	public byte[] keySalt;

	public String subType;
	public String subData;

	/**
	 * These statics alias enum constants whose names match the preference keys that saveTo writes.
	 */
	public static SettingKey premiumKey = SettingKey.app_premium;
	public static SettingKey lockKey = SettingKey.app_lock;

	public static SettingKey firstLaunchKey = SettingKey.first_launch;
	public static SettingKey ratedKey = SettingKey.rated_app;

	public static SettingKey subTypeKey = SettingKey.sub_type;
	public static SettingKey subDataKey = SettingKey.sub_data;

	public static SettingKey paperSizeKey = SettingKey.paper_size;

	public static SettingKey cipherKey = SettingKey.cipher_data;
	public static SettingKey saltKey = SettingKey.key_salt;

	public AppSettings(byte flags, PaperSetting paperSetting, byte[] cipherData, byte[] keySalt, String subType, String subData) {
		this.flags = new BitFlags(flags);
		this.paperSetting = paperSetting;

		this.cipherData = cipherData;
		this.keySalt = keySalt;

		this.subType = subType;
		this.subData = subData;
	}

	public Date getExpiryDate() {
		if (this.subData == null || this.subType == null || this.subData.isEmpty()) {
			return null;
		}

		// The Base64 is decoded to decimal text, so "1000" gives 1000 ms after the epoch. Text
		// that is not a whole number makes Long.valueOf throw NumberFormatException.
		long expiry = Long.valueOf(new String(Base64.decode(this.subData, 0)));
		if (expiry <= 0) {
			return null;
		}

		Date date = new Date();
		date.setTime(expiry);
		return date;
	}

	/**
	 * With save set, a future expiry turns premium on, while a missing or past expiry clears
	 * subType, subData and premium. The result says whether the subscription is still running.
	 */
	public boolean validateSub(boolean save) {
		Date expiry = getExpiryDate();

		if (expiry != null && expiry.compareTo(new Date()) > 0) {
			if (save) {
				setPremium(true);
			}

			return true;
		}

		if (save) {
			this.subType = this.subData = null;
			setPremium(false);
		}

		return false;
	}

	public Boolean isFirstLaunch() {
		return flags.getBit(2);
	}

	public Boolean isAppLock() {
		return flags.getBit(1);
	}

	public Boolean isPremium() {
		return flags.getBit(0);
	}

	public void setPremium(Boolean premium) {
		flags.setBit(0, premium);
	}

	public void setRated(Boolean rated) {
		flags.setBit(3, rated);
	}

	public void setExpiry(Date expiry) {
		if (expiry == null) {
			this.subData = "";
		} else {
			// Flag 0 is Base64.DEFAULT, the same flag getExpiryDate decodes with.
			this.subData = Base64.encodeToString(String.valueOf(expiry.getTime()).getBytes(), 0);
		}
	}

	public boolean checkPassword(String password) {
		try {
			char[] chars = password.toCharArray();

			// Any exception here, including one from key derivation, makes the method return
			// false.
			byte[] keyBytes = AppUtils.deriveKey(chars, keySalt).getEncoded();

			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(keyBytes);
			byte[] expectedData = digest.digest();

			if (expectedData.length != this.cipherData.length) {
				return false;
			}

			for (int i = 0; i < this.cipherData.length; i++) {
				if (expectedData[i] != this.cipherData[i]) {
					return false;
				}
			}

			return true;
		} catch (Exception ignore) {}

		return false;
	}

	public void saveTo(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("scn_prefs", Context.MODE_PRIVATE).edit();

		editor.putInt("paper_size", paperSetting.getPaperSize().code);
		editor.putBoolean("app_premium", isPremium());

		editor.putBoolean("app_lock", isAppLock());
		editor.putBoolean("first_launch", isFirstLaunch());
		editor.putBoolean("rated_app", flags.getBit(3));

		editor.putString("sub_type", subType);
		editor.putString("sub_data", subData);

		// Empty arrays are stored as an empty string rather than being encoded.
		if (this.cipherData.length == 0) {
			editor.putString("cipher_data", "");
		} else {
			editor.putString("cipher_data", Base64.encodeToString(cipherData, 0));
		}

		if (this.keySalt.length == 0) {
			editor.putString("key_salt", "");
		} else {
			editor.putString("key_salt", Base64.encodeToString(keySalt, 0));
		}

		// apply commits to memory at once and writes to disk in the background.
		editor.apply();
	}
}
