/*
 * Feeds a list of thumbnail rows for a fixed-layout book, each row showing two pages side by side.
 * The row count and file numbering come from the size of AppConfig.fixedLayoutPages, and every
 * image is loaded through LektzUtils.loadThumbnail together with the row's progress bar. The
 * bookLang preference decides the order: "en" books run from the first page, while other books
 * count back from the end using imageCount, fixed at construction.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.helper.AppConfig;
import app.helper.LektzUtils;

public class ThumbnailListAdapter extends BaseAdapter
{
	private Context	context;
	private int imageCount;
	private int itemHeight;
	private int itemWidth;
	
	/**
	 * Caches a row's views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private class ThumbnailViewHolder
	{
		private ImageView thumbnailOne;
		private ImageView thumbnailTwo;
		private ProgressBar progressBar;
	}
	
	/**
	 * Height and width are in pixels and are applied to both images of every row.
	 */
	public ThumbnailListAdapter( Context c, int height, int width )
	{
		context = c;
		// Right-to-left rows pair pages as the pager's spreads do: row 0's left page is the last
		// page for an odd page count and empty (one past it) for an even one.
		imageCount = AppConfig.fixedLayoutPages.size() / 2 * 2;
		itemHeight = height;
		itemWidth = width;
	}
	
	@Override
	public int getCount()
	{
		// One row per page pair plus one: 7 pages give 3 + 1 = 4 rows, and 8 pages give 5, since
		// the first row holds a single page.
		return (int)(AppConfig.fixedLayoutPages.size() / 2.0f) + 1;
	}

	@Override
	public Object getItem( int position )
	{
		return null;
	}

	@Override
	public long getItemId( int position )
	{
		return 0;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		ThumbnailViewHolder holder = null;
		
		if( convertView == null )
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = inflater.inflate( R.layout.view_fixedlalyout_thumbnail_list_item, null );
			
			holder = new ThumbnailViewHolder();
			holder.progressBar = (ProgressBar) convertView.findViewById( R.id.progressBar );
			holder.thumbnailOne = (ImageView) convertView.findViewById( R.id.ivThumbnailOne );
			holder.thumbnailTwo = (ImageView) convertView.findViewById( R.id.ivThumbnailTwo );
			convertView.setTag( holder );
		}
		else
			holder = (ThumbnailViewHolder) convertView.getTag();
		
	    // The same LayoutParams object is set on both images, so the two always share one size.
	    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.thumbnailOne.getLayoutParams();
	    
	    layoutParams.height = itemHeight;
	    layoutParams.width = itemWidth;

	    holder.thumbnailOne.setLayoutParams(layoutParams);
	    holder.thumbnailTwo.setLayoutParams(layoutParams);
	    
		if(LektzUtils.getPrefString(context, "bookLang", "en").equalsIgnoreCase("en")){
	
			// The first row leaves the left slot empty and shows file 0 on the right, like a cover
			// spread.
			if(position == 0)
			{
				holder.thumbnailOne.setImageDrawable(null);
				LektzUtils.loadThumbnail(context, 0, holder.thumbnailTwo, holder.progressBar);
			}
			else
        	{
				// Row p shows files 2p-1 and 2p, so row 3 shows files 5 and 6.
				int index = position * 2;
	        	LektzUtils.loadThumbnail(context, index - 1 , holder.thumbnailOne, holder.progressBar);
	        	LektzUtils.loadThumbnail(context, index, holder.thumbnailTwo, holder.progressBar);
        	}
        	
		}
		else
		{
	        // Other languages count from the end, as the grid and the pager's spreads do. With
	        // imageCount 8, position 0 gives index 0 and files 8 and 7, and position 2 gives index
	        // 4 and files 4 and 3.
	        int index = position * 2;
	        // Both branches compute the same pair; with imageCount 6, row 1 gives index 2 and
	        // files 4 and 3.
	        if(index == 0)
        	{
	        	LektzUtils.loadThumbnail(context, imageCount, holder.thumbnailOne, holder.progressBar);
	        	LektzUtils.loadThumbnail(context, imageCount - 1 , holder.thumbnailTwo, holder.progressBar);
        	}
			else
        	{
	        	LektzUtils.loadThumbnail(context, imageCount - index, holder.thumbnailOne, holder.progressBar);
	        	LektzUtils.loadThumbnail(context, imageCount - index - 1 , holder.thumbnailTwo, holder.progressBar);
        	}
		}
		
		
		return convertView;
	}

}
