package com.welbeto.nigarianradio.data;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson bean for the whole station file: the stations and the adverts shown between them.
 */
public class StationsData {

	@Expose
	private List<Station> stations;
	/**
	 * Either list stays null when its key is missing, as in a station file without adverts.
	 */
	@Expose
	private List<Advert> adverts;

	/**
	 * @return The stations
	 */
	public List<Station> getStations() {
		return stations;
	}

	/**
	 * @return The adverts
	 */
	public List<Advert> getAdverts() {
		return adverts;
	}
}
