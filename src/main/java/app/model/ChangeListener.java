package app.model;

/**
 * A slider-menu entry of a store page.
 */
public class ChangeListener {

	private String id;
	private String sliderName;

	public void setId(String id) {
		this.id = id;
	}

	public void setSliderName(String sliderName) {
		this.sliderName = sliderName;
	}
}
