/*
 * Feeds an expandable side menu. Each group row gets its title from groupTitles and an icon chosen
 * by position, with an arrow only on groups 3 to 6. Child rows take their text from childNames and
 * show a check icon on the child whose index is stored under "Main_Group_" plus the group
 * position. The group count follows groupTitles' length, seven, while childNames has eleven rows
 * and the icon switch covers positions 0 to 10. Every row is inflated fresh, so nothing is reused
 * between calls.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.helper.LektzUtils;

public class SideMenuAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Starts as seven null entries; getGroupCount uses its length and getGroupView reads the
	 * titles from it.
	 */
	public String groupTitles[] = new String[7];
	/**
	 * Holds one row per group position. Rows 3 to 6 hold the library, sort, file-type and language
	 * choices, and every other row has a single entry that is a fixed literal, empty or blank.
	 */
	public final String[][] childNames;
	/**
	 * Overwritten on each getChildView call, so it only holds the last child row built.
	 */
	private View childRow;

	public SideMenuAdapter(Context cntxt) {
		context = cntxt;
		childNames = new String[][] { {"account.example"}, {""}, {""}, { context.getResources().getString(R.string.childAllBooks), context.getResources().getString(R.string.childLocal),
			context.getResources().getString(R.string.childCloud), context.getResources().getString(R.string.childSample)}, { context.getResources().getString(R.string.childTitle),
				context.getResources().getString(R.string.childAuthor), context.getResources().getString(R.string.childRecent) }, { context.getResources().getString(R.string.childAll), context.getResources().getString(R.string.childPDF),
					context.getResources().getString(R.string.childEPub) }, { "English", context.getResources().getString(R.string.childArabic) }, { "" }, {""}, { " " }, { "" }};
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return childNames[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The recycled convertView is ignored and a new row is inflated each time. The toggle and
		// check icon start hidden, and updateCheckIcon may show the check again.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		childRow = inflater.inflate(R.layout.view_child_row, null);
		TextView tv = (TextView) childRow.findViewById(R.id.tvChildName);
		tv.setClickable(false);
		tv.setText(childNames[groupPosition][childPosition]);
		ToggleButton rtlToggle = (ToggleButton) childRow.findViewById(R.id.rtlToggle);
		rtlToggle.setVisibility(View.INVISIBLE);
		ImageView iv = (ImageView) childRow.findViewById(R.id.ivSelectIcon);
		iv.setVisibility(View.INVISIBLE);
		updateCheckIcon(groupPosition, childPosition, iv);
		return childRow;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childNames[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The group object is just the boxed position.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return groupTitles.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_group_row, null);
		if (isExpanded) {
			// Only expanded groups get the dark background; collapsed ones keep the layout's
			// default because the view is new each time.
			view.setBackgroundColor(Color.parseColor("#252525"));
		}
		ImageView icon = (ImageView) view.findViewById(R.id.ivGroupIcon);
		ImageView arrow = (ImageView) view.findViewById(R.id.ivGroupArrow);

		TextView textView = (TextView) view.findViewById(R.id.tvGroupName);
		textView.setText(groupTitles[groupPosition]);
		arrow.setVisibility(View.INVISIBLE);
		// Only positions 3 to 6, the groups with several children, show the arrow; a position
		// above 10 keeps the layout's default icon.
		switch (groupPosition) {
		case 0:
			icon.setImageResource(R.drawable.ic_user);
			break;
			case 1:
				icon.setImageResource(R.drawable.shopping_cart);
				break;
				case 2:
					icon.setImageResource(R.drawable.add_books_icon);
					break;
		case 3:
			icon.setImageResource(R.drawable.ic_library);
			arrow.setVisibility(View.VISIBLE);
			break;
		case 4:
			icon.setImageResource(R.drawable.ic_sort);
			arrow.setVisibility(View.VISIBLE);
			break;
		case 5:
			icon.setImageResource(R.drawable.ic_file_type);
			arrow.setVisibility(View.VISIBLE);
			break;
		case 6:
			icon.setImageResource(R.drawable.ic_language);
			arrow.setVisibility(View.VISIBLE);
			break;
			case 7:
				icon.setImageResource(R.drawable.ic_help);
				break;
		case 8:
			icon.setImageResource(R.drawable.ic_feedback);
			break;
		case 9:
			icon.setImageResource(R.drawable.about_icon);
			break;
		case 10:
			icon.setImageResource(R.drawable.ic_logout);
			break;

		default:
			break;
		}
		if (isExpanded) {
			arrow.setImageResource(R.drawable.ic_arrow_down);
		} else {
			arrow.setImageResource(R.drawable.ic_arrow_right);
		}
		return view;
	}

	// Shows the check mark on the child that is stored as selected for this group
	private void updateCheckIcon(final int groupPosition, final int childPosition, ImageView iv) {
		// With nothing stored the index defaults to 0, so the first child of each group shows as
		// checked. Example: a stored 2 under "Main_Group_4" checks the third sort choice.
		int index = LektzUtils.readIntSetting(context, "Main_Group_" + groupPosition, 0);
		if (index == childPosition) {
			iv.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void onGroupSelected(int groupPosition) {
	}
}
