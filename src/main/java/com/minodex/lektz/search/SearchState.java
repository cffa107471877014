package com.minodex.lektz.search;

import java.util.ArrayList;

/**
 * Hits gathered by the search-in-book dialog. results is what the result list shows; the
 * instance lists collect snippets, pages and chapters as the page scripts report them.
 */
public class SearchState {

	public static ArrayList<SearchResult> results = new ArrayList<SearchResult>();

	public ArrayList<String> snippets = new ArrayList<String>();
	public ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
	public ArrayList<Integer> chapterIds = new ArrayList<Integer>();
}
