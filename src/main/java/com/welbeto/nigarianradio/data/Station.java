package com.welbeto.nigarianradio.data;

import com.google.gson.annotations.Expose;

/**
 * Gson bean for a radio station; its links are percent-encoded, as AppUtils.getDecodedUrl reads
 * them.
 */
public class Station {

	@Expose
	private String id;
	@Expose
	private String title;
	@Expose
	private String logo;
	/**
	 * A link absent from the JSON stays null, so a station may carry one, two or three links.
	 */
	@Expose
	private String link1;
	@Expose
	private String link2;
	@Expose
	private String link3;

	/**
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return The title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return The logo file name
	 */
	public String getLogo() {
		return logo;
	}

	/**
	 * @return The first stream link
	 */
	public String getLink1() {
		return link1;
	}

	/**
	 * @return The second stream link
	 */
	public String getLink2() {
		return link2;
	}

	/**
	 * @return The third stream link
	 */
	public String getLink3() {
		return link3;
	}
}
