/*
 * Entry with a title, link, image link and Id, with getType supplying its Gson type. The
 * m-prefixed accessors read and write the plain fields. Gson matches by field name, so the id's
 * JSON key is "Id".
 */
package com.nortalia.ringtone.forwhatsapp.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ModelMoreApp {
	private String title;
	private String link;
	private String linkImage;
	private String Id;
	
	public static Type getType() {
		return new TypeToken<ModelMoreApp>(){}.getType();
	}

	public String getId() {
		return Id;
	}

	public String getmLink() {
		return link;
	}

	public String getmLinkImage() {
		return linkImage;
	}

	public String getmTilte() {
		return title;
	}

	public void setId(String id) {
		Id = id;
	}

	public void setmLink(String mLink) {
		this.link = mLink;
	}

	public void setmLinkImage(String mLinkImage) {
		this.linkImage = mLinkImage;
	}

	public void setmTilte(String mTilte) {
		this.title = mTilte;
	}
}
