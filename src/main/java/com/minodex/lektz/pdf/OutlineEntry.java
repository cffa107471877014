package com.minodex.lektz.pdf;

/**
 * One line of a document's table of contents: its title (indented by depth) and the page it
 * leads to.
 */
public class OutlineEntry
{
	public final String title;
	public final int page;

	public OutlineEntry(String title, int page)
	{
		this.title = title;
		this.page = page;
	}

	/** The title, as the outline list shows it. */
	@Override
	public String toString()
	{
		return title;
	}
}
