package com.welbeto.nigarianradio.data;

import com.google.gson.annotations.Expose;

/**
 * Gson bean for an advert; with a plain Gson instance both fields are filled from JSON keys of the
 * same name, and either stays null when its key is absent.
 */
public class Advert {

	@Expose
	private String id;
	@Expose
	private String addscript;

	/**
	 * @return The addscript
	 */
	public String getAddscript() {
		return addscript;
	}

	/**
	 * @param addscript
	 *            The addscript
	 */
	public void setAddscript(String addscript) {
		this.addscript = addscript;
	}

	/**
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            The id
	 */
	public void setId(String id) {
		this.id = id;
	}
}
