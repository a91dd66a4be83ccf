/*
 * Per-country record with a page id and a list of DefaultRingtone entries. The list starts empty
 * through the constructor. There is no no-argument constructor, so an instance Gson builds skips
 * initializers and keeps null when the JSON omits ringtones.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import java.util.ArrayList;
import java.util.List;

public class Settings {
	private String country;
	private String pageId;
	private List<DefaultRingtone> ringtones = new ArrayList<>();

	public Settings(String country) {
		this.country = country;
	}

	public String getCountry() { return country; }
	public String getPageId() { return pageId; }
	public List<DefaultRingtone> getRingtones() { return ringtones; }

	public void setCountry(String country) { this.country = country; }
	public void setRingtones(List<DefaultRingtone> ringtones) { this.ringtones = ringtones; }
}
