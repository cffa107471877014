/*
 * Supplies the reader's side menu as an expandable list, pairing each group row with an icon
 * (table of contents, brightness, share, sync) and filling its children from a label table chosen
 * once in the constructor. Group 1 expands into a brightness slider that changes this activity's
 * window brightness live and saves the value when the drag ends. Group 3 lists sync choices with a
 * tick on the one matching the SYNC_ANNOTATION preference, and every other group shows plain text
 * rows. The caller sets selectedGroup so getGroupView can darken the open group, and the context
 * must be a LocalPDFReader whenever group 1 is expanded, because it is cast to one.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.helper.LektzUtils;

import com.minodex.lektz.activity.LocalPDFReader;

public class ReaderMenuAdapter2 extends BaseExpandableListAdapter
{
	private Context				context;
	/**
	 * Group index set from outside through setSelectedGroup; getGroupView darkens a group row only
	 * when this matches its position and that group is expanded.
	 */
	private int					selectedGroup;
	public String[] groupTitles;
	/**
	 * Last brightness sent to the window, from 0 to 1; kept across drag events so
	 * onStopTrackingTouch saves exactly the value the window received last.
	 */
	private float brightness = 0.3f;
	private SharedPreferences prefs;

	/**
	 * Child labels indexed as [group][child]. Groups 0 and 1 hold one empty placeholder each so
	 * they still expand to a single row; group 1's row is replaced by the slider.
	 */
	public final String[][]	children;

	public ReaderMenuAdapter2(Context c)
	{
		groupTitles = new String[7];
		context = c;
		prefs = LektzUtils.getPrefs(context);
		
		// Only cloud books (also the default when bookType is unset) get a fourth group of sync
		// choices, Auto, Manual and Never in that order; those child positions are compared with
		// the stored SYNC_ANNOTATION index.
		if(LektzUtils.getPrefString(context, "bookType", "cloud").equals("cloud"))
		children = new String[][] { { "" }, { "" }, { "Facebook", "Twitter" },
					{ c.getResources().getString(R.string.childAuto), c.getResources().getString(R.string.childManual), c.getResources().getString(R.string.childNever) } }; 
		else
			children = new String[][]{{""}, {""}, { "Facebook", "Twitter"}};

	}
	
	public int getSelectedGroup() {
		return selectedGroup;
	}

	public void setSelectedGroup(int selectedGroup) {
		this.selectedGroup = selectedGroup;
	}

	@Override
	public Object getChild( int groupPosition, int childPosition )
	{
		return children[groupPosition][childPosition];
	}

	@Override
	public long getChildId( int groupPosition, int childPosition )
	{
		return childPosition;
	}

	@Override
	public View getChildView( final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent )
	{
		View row = null;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// Group 1 (brightness) shows a brightness slider instead of a text row. The context is the
		// PDF reader.
		if( groupPosition == 1)
		{
			final LocalPDFReader activity = (LocalPDFReader) context;
			
			row = inflater.inflate( R.layout.dialog_brightness, null );
			
			final SeekBar seekBar = (SeekBar)row.findViewById( R.id.seekBar1 );
			seekBar.setMax( 100 );

		    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		    // A saved value wins, otherwise the window's current brightness is used. A stored 0.45
		    // puts the slider at 45; a negative window value gives a negative progress, which the
		    // SeekBar clamps to 0.
		    float pref = prefs.getFloat( "brightness", lp.screenBrightness );
		    seekBar.setProgress( (int)(pref * 100) );
			
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged( SeekBar s, int progress, boolean fromUser )
				{
					if( progress >= 15 )
						seekBar.setProgress( progress );
					
					// Progress maps linearly onto window brightness: 60 gives 0.6. The change
					// takes effect at once but only for this activity's window.
					brightness = (float)progress / 100;
					
				    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				    lp.screenBrightness = brightness;
				    activity.getWindow().setAttributes( lp );
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) {}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
					// Saved once per drag rather than on every step; commit writes synchronously
					// before returning.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putFloat( "brightness", brightness );
					edit.commit();
				}
			});
			
		}
		else
		{
			row = inflater.inflate( R.layout.view_child_row, null );
			TextView child_name = (TextView) row.findViewById( R.id.tvChildName );
			child_name.setClickable( false );
			ImageView select_icon = (ImageView) row.findViewById( R.id.ivSelectIcon );
			ToggleButton rtl_toggle = (ToggleButton) row.findViewById( R.id.rtlToggle );
			
			// Rows are inflated fresh on every call, so the tick and the toggle start hidden each
			// time and only the sync group can turn the tick back on.
			rtl_toggle.setVisibility(ImageView.INVISIBLE);
			select_icon.setVisibility(ImageView.INVISIBLE);
			
			// The stored sync choice is a child index defaulting to 2, so with nothing saved the
			// third option (Never) carries the tick.
			if(groupPosition == 3 && LektzUtils.getPrefInt(context, "SYNC_ANNOTATION", 2) == childPosition)
			{
				select_icon.setVisibility(ImageView.VISIBLE);
			}
			
			child_name.setText( children[groupPosition][childPosition] );
		}
		
		return row;
	}

	@Override
	public int getChildrenCount( int groupPosition )
	{
		return children[groupPosition].length;
	}

	@Override
	public Object getGroup( int groupPosition )
	{
		return groupPosition;
	}

	@Override
	public int getGroupCount()
	{
		return groupTitles.length;
	}

	@Override
	public long getGroupId( int groupPosition )
	{
		return groupPosition;
	}

	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View row = inflater.inflate( R.layout.view_group_row, null );
		
		// Background is set only on the open, selected group; other rows keep the layout's own
		// background.
		if(isExpanded && (getSelectedGroup() == groupPosition))
			row.setBackgroundColor( Color.parseColor("#252525"));

		TextView group_name = (TextView) row.findViewById( R.id.tvGroupName );
		group_name.setText( groupTitles[groupPosition]);
		ImageView group_icon = (ImageView) row.findViewById( R.id.ivGroupIcon );

		// Icons follow the fixed group order of the children table; positions from 4 up get no
		// icon.
		switch( groupPosition )
		{
			case 0:
				group_icon.setImageResource( R.drawable.ic_toc );
				break;
			case 1:
				group_icon.setImageResource( R.drawable.ic_brightness );
				break;
			case 2:
				group_icon.setImageResource( R.drawable.ic_share );
				break;
			case 3:
				group_icon.setImageResource( R.drawable.ic_sync);
				break;
			default:
				break;
		}

		return row;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition )
	{
		return true;
	}

}
