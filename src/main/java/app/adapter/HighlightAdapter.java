/*
 * Lists a book's highlights and notes as rows with a type icon, the chapter and a clipped selected
 * text, a clipped note, and a time. formatTime turns each annotation's "yyyy-MM-dd HH:mm"
 * timestamp into a "Today" or "Yesterday" 12-hour label. Other days, or text that does not parse,
 * keep the raw string.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Annotation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HighlightAdapter extends BaseAdapter {

	private ArrayList<Annotation> highlights;
	private Activity activity;
	private LayoutInflater inflater;

	public HighlightAdapter (Activity activity,
			ArrayList<Annotation> notesList) {
		this.activity = activity;
		this.highlights = notesList;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The parsed time is read in 12-hour form. For example, 14:05 gives HOUR 2, MINUTE 5 and AM_PM
	 * 1, which formats as "2:05 PM".
	 */
	@SuppressLint("SimpleDateFormat")
	public String formatTime (String date) {
		String formattedTime = null;
		int amOrPm;
		int minutes;
		int hours;
		int dayCompare = 0;
		String minute;
		Date todayDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(todayDate);

		int currDay = cal.get(Calendar.DATE);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date notesTime = null;
		try {
			notesTime = sdf.parse(date);
			cal = Calendar.getInstance();

			cal.setTime(notesTime);

			amOrPm = cal.get(Calendar.AM_PM); // 0 for AM, 1 for PM
			minutes = cal.get(Calendar.MINUTE);
			hours = cal.get(Calendar.HOUR);
			dayCompare = cal.get(Calendar.DATE);

			// Calendar.HOUR runs 0 to 11, so midnight and noon read 0 and are shown as 12. For
			// example, 00:30 becomes "12:30 AM".
			if (hours == 0) {
				hours = 12;
			}

			// Adds a leading zero to single-digit minutes, so 7 prints as "07".
			minute = minutes < 10 ? "0" : "";

			// Only the day-of-month numbers are compared. A parsed day equal to today's gives
			// "Today", and one less gives "Yesterday".
			if (dayCompare == currDay) {
				String pmAM = amOrPm == 1 ? "PM" : amOrPm == 0 ? "AM" : "";
				formattedTime = "Today " + hours + ":" + minute + minutes + " "
						+ pmAM;
			} else if (dayCompare == currDay - 1) {
				String pmAM = amOrPm == 1 ? "PM" : amOrPm == 0 ? "AM" : "";
				formattedTime = "Yesterday " + hours + ":" + minute + minutes
						+ " " + pmAM;
			} else {
				formattedTime = date;
			}

		} catch (ParseException e) {
			e.printStackTrace();
			formattedTime = date;
		}

		return formattedTime;
	}

	@Override
	public int getCount () {
		return highlights.size();
	}

	@Override
	public Object getItem (int position) {
		return this.highlights.get(position);
	}

	@Override
	public long getItemId (int position) {
		return 0;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		HighlightViewHolder holder;
		// A new row is inflated only when no view is given to reuse, and its views are kept in a
		// holder stored as the tag.
		if (convertView == null) {
			holder = new HighlightViewHolder();
			rowView = inflater.inflate(R.layout.view_highlight_item, null);

			holder.iconView = (ImageView) rowView
					.findViewById(R.id.hightype);
			holder.titleView = (TextView) rowView
					.findViewById(R.id.hightitle);
			holder.noteView = (TextView) rowView
					.findViewById(R.id.highnote);
			holder.timeView = (TextView) rowView
					.findViewById(R.id.hightime);

			rowView.setTag(holder);
		}

		else
			holder = (HighlightViewHolder) rowView.getTag();

		Annotation highlight = this.highlights.get(position);

		// The selected text is cut to 30 characters and the note text to 20. Newlines become
		// spaces so each fits on one line.
		String selectedText = highlight.getSelectedText().length() > 30 ? highlight
				.getSelectedText().substring(0, 30) : highlight.getSelectedText();
		String highLightText = highlight.getNoteText().length() > 20 ? highlight
				.getNoteText().substring(0, 20) : highlight
				.getNoteText();
		selectedText = selectedText.replace("\n", " ");
		highLightText = highLightText.replace("\n", " ");
		
		// The chapter number shown is getChapterId() + 1, so an id of 0 displays as 1.
		holder.titleView.setText(this.activity.getResources().getString(
				R.string.chapter)
				+ (highlight.getChapterId() + 1) + " - " + selectedText);
		holder.noteView.setText(highLightText);

		// Only the HIGHLIGHT and NOTE styles set an icon; any other style leaves the row's
		// existing icon.
		if (highlight.getStyle() == Annotation.HighlightStyle.HIGHLIGHT) {
			holder.iconView.setImageResource(R.drawable.highlight_icon);
		} else if (highlight.getStyle() == Annotation.HighlightStyle.NOTE) {
			holder.iconView.setImageResource(R.drawable.add_note_icon);
		}

		// The time line is built from getTimestamp(), which is passed to formatTime as the date string.
		holder.timeView.setText(formatTime(highlight.getTimestamp()));
		return rowView;
	}

	public static class HighlightViewHolder {
		private ImageView iconView;
		private TextView titleView;
		private TextView noteView;
		private TextView timeView;
	}

}
