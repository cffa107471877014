/*
 * Describes one store book by its metadata, plus a list of related books that are themselves
 * Chapter objects, so entries can nest. The class implements Serializable, so serialising a book
 * also serialises its relatedBooks and every Chapter nested in them.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A store book.
 */
public class Chapter implements Serializable {

	private String id;
	private String title;
	private String author;
	private String thumbImage;
	private String description;
	private String fileType;
	private String filePath;
	private String rating;
	private String file;
	private String drm;
	private String priceType;
	/**
	 * rating, price and noPages are kept as strings, so callers parse them where a number is
	 * needed.
	 */
	private String price;
	private String publisher;
	private String keyword;
	private String noPages;
	/**
	 * Starts as an empty list, so getRelatedBooks does not return null unless setRelatedBooks was
	 * given null. The getter returns the field itself, so changes made through it change this
	 * book.
	 */
	private ArrayList<Chapter> relatedBooks = new ArrayList<Chapter>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getThumbImage() {
		return thumbImage;
	}

	public void setThumbImage(String thumbImage) {
		this.thumbImage = thumbImage;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setDrm(String drm) {
		this.drm = drm;
	}

	public String getPriceType() {
		return priceType;
	}

	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setNoPages(String noPages) {
		this.noPages = noPages;
	}

	public ArrayList<Chapter> getRelatedBooks() {
		return relatedBooks;
	}

	/**
	 * Stores the given list reference without copying it.
	 */
	public void setRelatedBooks(ArrayList<Chapter> relatedBooks) {
		this.relatedBooks = relatedBooks;
	}
}
