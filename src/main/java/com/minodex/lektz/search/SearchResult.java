package com.minodex.lektz.search;

/**
 * One hit of the search-in-book dialog: the text around the hit and where it is, as
 * "chapterIndex-page".
 */
public class SearchResult {

	private String name;
	private String cityState;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCityState() {
		return cityState;
	}

	public void setCityState(String cityState) {
		this.cityState = cityState;
	}
}
