package com.nortalia.ringtone.forwhatsapp.model;

/**
 * A default ringtone of a Settings entry (the "ringtones" of ServerInfo), with a path relative to storage.
 */
public class DefaultRingtone {
	/**
	 * No setters or constructor, so the fields cannot be changed through this class.
	 */
	private String id;
	private String name;
	private String path;

	public String getId() { return id; }
	public String getName() { return name; }
	public String getPath() { return path; }
}
