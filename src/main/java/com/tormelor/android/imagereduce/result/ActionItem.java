/*
 * Holds one preset as a name, a long-side size x, a short-side size y and a quality level, and
 * converts it to and from the JSON object that stores it. parse wraps fromJson for text and turns
 * every failure into null.
 */
package com.tormelor.android.imagereduce.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One resize preset, stored as {"name", "x", "y", "quality"}. The name is a number for the
 * built-in presets (see PresetStore.actionLabel) or a text; x is the long side, y the short side
 * and quality a level 0..3.
 */
public class ActionItem {
	private String name = "";
	private int x;
	private int y;
	private int quality;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getQuality() {
		return quality;
	}

	public void setMaxSize(int x) {
		this.x = x;
	}

	public void setMinSize(int y) {
		this.y = y;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	/**
	 * A numeric name is written as a number, so built-in presets keep their stored form.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			try {
				// For example, name "3" is written as the number 3, while "Small" fails parseInt
				// and is written as text. fromJson reads either one back as a string through
				// getString.
				json.put("name", Integer.parseInt(name));
			} catch (NumberFormatException e) {
				json.put("name", name);
			}
			json.put("x", x);
			json.put("y", y);
			json.put("quality", quality);
			return json;
		} catch (JSONException e) {
			// A JSONException here yields null rather than a partly filled object.
			return null;
		}
	}

	/**
	 * Throws when a key is missing or x, y or quality is not a number.
	 */
	public static ActionItem fromJson(JSONObject json) throws JSONException {
		ActionItem item = new ActionItem();
		item.name = json.getString("name");
		item.x = json.getInt("x");
		item.y = json.getInt("y");
		item.quality = json.getInt("quality");
		return item;
	}

	/**
	 * Returns null for null or unusable text.
	 */
	public static ActionItem parse(String json) {
		try {
			return fromJson(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}
}
