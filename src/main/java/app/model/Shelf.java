package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of store books (a home-page slider or a category). getBooks and getChapters give the
 * same list.
 */
public class Shelf implements Serializable {

	private String id;
	private String name;
	private ArrayList<Chapter> chapters = new ArrayList<Chapter>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setShelfId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSliderName(String name) {
		this.name = name;
	}

	public ArrayList<Chapter> getBooks() {
		return chapters;
	}

	public ArrayList<Chapter> getChapters() {
		return chapters;
	}

	public void setChapters(ArrayList<Chapter> chapters) {
		this.chapters = chapters;
	}
}
