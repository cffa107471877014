/*
 * Lists files and folders from ReaderPreferences items as rows with an icon, a name and a check
 * box. Checking a row adds that file's path to FileManagerActivity's selected-path list, and
 * unchecking removes it. That list, not the check box, decides which rows show as checked, so
 * checks survive row recycling. The context must be a FileManagerActivity.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.epub.parse.ViewHolder;
import app.model.ReaderPreferences;

import com.minodex.lektz.activity.FileManagerActivity;

import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<ReaderPreferences> {
	

	/**
	 * This field is shared by all rows. It is set only when a row is recycled or its box is
	 * clicked, and the click listener reloads it from the row's tag first.
	 */
	private ViewHolder holder;
	private Context context;

	public FileListAdapter (Context context,
			ArrayList<ReaderPreferences> books, int resourceId) {
		super(context, resourceId, books);
		this.context = context;
	}

	@Override
	public View getView (final int position, View convertedView, ViewGroup parent) {
		final View rowView;
		CheckBox cbSelection;
		TextView tvFileName;
		ImageView ivFileIcon;
		final ReaderPreferences file = getItem(position);
		
		if (convertedView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_file_row, null);
			ivFileIcon = (ImageView) rowView.findViewById(R.id.ivFileIcon);
			tvFileName = (TextView) rowView.findViewById(R.id.tvFileName);
			cbSelection = (CheckBox) rowView.findViewById(R.id.cbSelection);
			rowView.setTag(new ViewHolder(ivFileIcon, tvFileName, cbSelection));
		} else {
			rowView = convertedView;
			holder = (ViewHolder) rowView.getTag();
			cbSelection = holder.getCheckBox();
			tvFileName = holder.getTitleView();
			ivFileIcon = holder.getCoverView();
			// A recycled row may keep the previous file's check. It is cleared here and checked
			// again below only if this file's path is selected.
			cbSelection.setChecked(false);
		}
		cbSelection.setTag(file);
		cbSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Toggles the model's flag and copies it to the box. The path is then added or
				// removed to match, and the contains check keeps it from being added twice.
				file.toggleChecked();
				holder = (ViewHolder) rowView.getTag();
				holder.getCheckBox().setChecked(file.isChecked());
				if (holder.getCheckBox().isChecked()) {
					if (!((FileManagerActivity) context)
							.getSelectedPaths().contains(
									file.getPath())) {
						((FileManagerActivity) context)
								.getSelectedPaths().add(
										file.getPath());
					}
				} else {
					if (((FileManagerActivity) context)
							.getSelectedPaths().contains(
									file.getPath())) {
						((FileManagerActivity) context)
								.getSelectedPaths().remove(
										file.getPath());
					}
				}
			}
		});
		if (((FileManagerActivity) context).getSelectedPaths().contains(
				file.getPath())) {
			cbSelection.setChecked(true);
		}
		tvFileName.setText(file.getName());

		// The type is compared case-insensitively. Other types leave the icon as it is, so a
		// recycled row keeps its earlier icon.
		if ("epub".equalsIgnoreCase(file.getType())) {
			ivFileIcon.setImageResource(R.drawable.epub_icon);
		} else if ("pdf".equalsIgnoreCase(file.getType())) {
			ivFileIcon.setImageResource(R.drawable.pdf_icon);
		} else if ("folder".equalsIgnoreCase(file.getType())) {
			ivFileIcon.setImageResource(R.drawable.directory);
		} else {
			return rowView;
		}
		return rowView;
	}
}
