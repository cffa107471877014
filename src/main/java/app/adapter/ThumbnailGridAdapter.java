package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.helper.AppConfig;
import app.helper.LektzUtils;

/**
 * Grid rows each hold two thumbnails taken from the thumbnail directory.
 */
public class ThumbnailGridAdapter extends BaseAdapter
{
	private Context	context;
	private int imageCount;
	
	private class ThumbnailPair
	{
		ThumbnailPair(ImageView first, ImageView second)
		{
			this.first = first;
			this.second = second;
		}
		
		private ImageView first = null;
		private ImageView second = null;
		
		public ImageView getFirst()
		{
			return this.first;
		}
		
		public ImageView getSecond()
		{
			return this.second;
		}
	}
	
	
	private ThumbnailPair holder;
	
	public ThumbnailGridAdapter( Context c )
	{
		context = c;
		// Right-to-left rows pair pages as the pager's spreads do: row 0's left page is the last
		// page for an odd page count and empty (one past it) for an even one. Files are read as
		// 0.png for the first page onwards.
		imageCount = AppConfig.fixedLayoutPages.size() / 2 * 2;
		
	}

	
	/**
	 * Decodes "<dir><index>.png" in RGB_565. Returns null if decoding fails or throws.
	 */
	private Bitmap loadThumbnail(int index )
	{
		Bitmap thumbnail = null;
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565; // used less memory
			options.inDither = true;
			thumbnail = BitmapFactory.decodeFile( AppConfig.thumbnailDirectory + index + ".png", options );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	
		return thumbnail;
	
	}
	@Override
	public int getCount()
	{
		// Half the recent books, rounded down, plus one. Both 4 and 5 books give 3 rows.
		return (int)(AppConfig.fixedLayoutPages.size()/2.0f) + 1;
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
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ImageView ivThumbnail1 = null;
		ImageView ivThumbnail2 = null;
		
		if( convertView == null )
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = inflater.inflate( R.layout.view_fixedlalyout_thumbnail_grid_item, null );
			
			ivThumbnail1 = (ImageView) convertView.findViewById( R.id.ivThumbnailOne );
			ivThumbnail2 = (ImageView) convertView.findViewById( R.id.ivThumbnailTwo );
			
			holder = new ThumbnailPair(ivThumbnail1, ivThumbnail2);
            convertView.setTag(holder);
			
		}
		else
		{
			holder = (ThumbnailPair)convertView.getTag();
			ivThumbnail1 = holder.getFirst();
			ivThumbnail2 = holder.getSecond();
		}	

		    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)ivThumbnail1.getLayoutParams();
		    // Fixed 213 px height. Both images share this one params object.
		    layoutParams.height = 213;
	
		    ivThumbnail1.setLayoutParams(layoutParams);
		    ivThumbnail2.setLayoutParams(layoutParams);
	    
		// Rows of "en" books run from the start, as the strip's do; other books count from the end.
		if(!LektzUtils.getPrefString(context, "bookLang", "en").equalsIgnoreCase("en")){
			int index = position * 2;
			// The first row shows the last two files, highest index first.
			if( index == 0 ) // if this is first view than intialize with last two thumbnails
			{
				// With an even page count the left page is empty.
				Bitmap bitmap1 = imageCount < AppConfig.fixedLayoutPages.size() ? loadThumbnail( imageCount ) : null;
				Bitmap bitmap2 = loadThumbnail( imageCount-1 );
					
				ivThumbnail1.setImageBitmap( bitmap1 );
				ivThumbnail2.setImageBitmap( bitmap2 );
				ivThumbnail2.setVisibility( ImageView.VISIBLE );
	
			}
			else
			{
				
				// Rows count back from the end. With imageCount 8, position 2 gives index 4 and
				// files 4 and 3.
				Bitmap bitmap1 = loadThumbnail( imageCount - index );
				ivThumbnail1.setImageBitmap( bitmap1 );
				
				// If no file is left for the second slot, it is hidden. The image loaded into it
				// only fills the view.
				if( imageCount - index - 1 == -1 )
				{
					Bitmap bitmap2 = loadThumbnail( imageCount - index );
					ivThumbnail2.setImageBitmap( bitmap2 );
					ivThumbnail2.setVisibility( ImageView.INVISIBLE );
				}
				else
				{
					Bitmap bitmap2 = loadThumbnail( imageCount - index - 1 );
					ivThumbnail2.setImageBitmap( bitmap2 );
					ivThumbnail2.setVisibility( ImageView.VISIBLE );
				}	
				
			}
		}
		else
		{
			ivThumbnail1.setImageBitmap( position == 0 ? null : loadThumbnail( position * 2 - 1 ) );
			ivThumbnail2.setImageBitmap( loadThumbnail( position * 2 ) );
		}
		
		return convertView;
	}

}
