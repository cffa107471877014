package com.minodex.lektz.search;

/**
 * One hit of the search-in-book dialog: the text around the hit and where it is, as
 * "chapterIndex-page".
 */
public class SearchResult {

	private String snippet;
	private String location;

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
