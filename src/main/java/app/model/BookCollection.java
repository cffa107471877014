/*
 * Groups a store home page's banners, slider menus and shelves. getShelves returns the sliders
 * list.
 */
package app.model;

import java.util.ArrayList;

/**
 * The content of a store home page: banners, slider menus and sliders.
 */
public class BookCollection {

	private ArrayList<TextValue> banners;
	private ArrayList<ChangeListener> sliderMenus;
	/**
	 * Starts as an empty list, so getShelves does not return null unless setSliders was given
	 * null. banners, by contrast, starts as null.
	 */
	private ArrayList<Shelf> sliders = new ArrayList<Shelf>();

	public ArrayList<TextValue> getBanners() {
		return banners;
	}

	public void setBanners(ArrayList<TextValue> banners) {
		this.banners = banners;
	}

	public void setSliderMenus(ArrayList<ChangeListener> sliderMenus) {
		this.sliderMenus = sliderMenus;
	}

	public ArrayList<Shelf> getShelves() {
		return sliders;
	}

	public void setSliders(ArrayList<Shelf> sliders) {
		this.sliders = sliders;
	}
}
