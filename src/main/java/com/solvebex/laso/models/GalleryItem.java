/*
 * Holds the thumbnail and full-image URLs of one gallery entry, read from the thumb and image
 * fields of a JSON object; if either is missing the constructor throws JSONException.
 */
package com.solvebex.laso.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem {

	private final String mImageUrl, mThumbUrl; 
	
	public GalleryItem(JSONObject data) throws JSONException {
		mThumbUrl = data.getString("thumb");
		mImageUrl = data.getString("image");
	}
	
	public String getThumbUrl() {
		return mThumbUrl;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
}
