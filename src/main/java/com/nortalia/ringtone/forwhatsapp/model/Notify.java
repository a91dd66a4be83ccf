/*
 * Data holder for a notification record: ids, name, description, target OS, countries, and three
 * Long values createdDate, start and end. getFlType supplies the Gson type for one record. Plain
 * getters and setters expose every field, and toString prints all of them in one bracketed line.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Notify {
	private String id;
	private String appId;
	private String description;
	private String objectId;
	private String name;
	/**
	 * Gson maps by field name, so this reads the JSON key "OS" in capitals unless other naming is
	 * configured.
	 */
	private String OS;
	private String countries;
	/**
	 * Boxed Longs stay null when unset, so callers that unbox them must check for null first.
	 */
	private Long createdDate;
	private Long start;
	private Long end;

	public static Type getFlType() {
		return new TypeToken<Notify>(){}.getType();
	}

	public String getAppId() {
		return appId;
	}

	public String getCountries() {
		return countries;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public String getDescription() {
		return description;
	}

	public Long getEnd() {
		return end;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOS() {
		return OS;
	}

	public String getObjectId() {
		return objectId;
	}

	public Long getStart() {
		return start;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setCountries(String countries) {
		this.countries = countries;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEnd(Long end) {
		this.end = end;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOS(String oS) {
		OS = oS;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	@Override
	public String toString() {
		// String concatenation prints unset fields as "null" rather than failing.
		return "Notify [id = " + id + ", appId = " + appId + ", start = " + start + ", description = " + description + ", objectId = " + objectId + ", name = " + name + ", OS = " + OS + ", countries = " + countries + ", createdDate = " + createdDate + ", end = " + end + "]";
	}
}
