package com.minodex.lektz.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The second page area of the PDF reader layout. LocalPDFReader hides it and shows its pages in
 * LocalPageView.
 */
public class PageView extends View
{
	public PageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
