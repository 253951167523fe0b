/*
 * Binds Event objects to list rows and opens a detail page when a row is tapped. getView writes
 * each event's fields into the row's text views, including the icon id, list position, coordinates
 * and type. onClick reads those values back out of the tapped row, so a row's views hold all the
 * data that opening its detail needs. setData replaces the whole contents of the adapter.
 */
package com.bellalix.eds;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalix.data.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ListEventAdapter extends ArrayAdapter<Event> implements View.OnClickListener {

	private final LayoutInflater mInflater;

	/**
	 * Construct the adapter.
	 */
	public ListEventAdapter(Context context) {
		super(context, R.layout.list_page_row);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Populate new items in the list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This is called when a new row is needed, or just to access an
		// existing row.
		View view;
		// A recycled row is reused as is. Every field below is overwritten, so no text from an
		// earlier event is left behind.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_page_row, parent, false);
		} else {
			view = convertView;
		}

		// Bind the data to the row views.
		Event event = getItem(position);
		TextView titleText = ((TextView) view.findViewById(R.id.eventTitle));
		titleText.setText(event.name);

		TextView locationText = ((TextView) view
				.findViewById(R.id.eventLocation));
		locationText.setText(event.location);

		TextView eventText = ((TextView) view.findViewById(R.id.eventText));
		eventText.setText(event.description);

		// Icon
		ImageView iconView = (ImageView) view.findViewById(R.id.eventIcon);
		iconView.setImageDrawable(getContext().getResources().getDrawable(
				event.iconDrawable));

		// icon ID
		((TextView) view.findViewById(R.id.eventIconId)).setText(String
				.valueOf(event.iconDrawable));
		((TextView) view.findViewById(R.id.eventId)).setText(String
				.valueOf(position));
		// Lat
		((TextView) view.findViewById(R.id.eventLat)).setText(String
				.valueOf(event.lat));
		// Lng
		((TextView) view.findViewById(R.id.eventLng)).setText(String
				.valueOf(event.lng));
		// type
		((TextView) view.findViewById(R.id.eventType)).setText(String
				.valueOf(event.type));
		
		// The pattern has no leading zeros on day and month and uses 24-hour time. dateUpdate is
		// read as epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy, HH:mm");
		((TextView)view.findViewById(R.id.actualisation_date)).setText(
				getContext().getResources().getString(R.string.updated) + " " + 
				sdf.format(new Date(event.dateUpdate))
				);

		// The listener is set on the whole row, because onClick looks up every value among the
		// children of the view it receives.
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			String name = ((TextView) v.findViewById(R.id.eventTitle)).getText()
					.toString();
			String loc = ((TextView) v.findViewById(R.id.eventLocation)).getText()
					.toString();
			String desc = ((TextView) v.findViewById(R.id.eventText)).getText()
					.toString();
			String dateUpdate = ((TextView) v.findViewById(R.id.actualisation_date)).getText()
					.toString();
			// If this text is not a number, Integer.valueOf throws NumberFormatException. The
			// outer catch then logs it and shows the error toast instead of opening the page.
			Integer iconDrawable = Integer
					.valueOf(((TextView) v.findViewById(R.id.eventIconId))
							.getText().toString());
			
			// Both coordinates stay 0 if parsing fails. If lat fails to parse, lng is never read,
			// so it also stays 0 even when its own text is valid.
			float lat = 0;
			float lng = 0;
			try {
				lat = Float.valueOf(((TextView) v.findViewById(R.id.eventLat))
						.getText().toString());
				lng = Float.valueOf(((TextView) v.findViewById(R.id.eventLng))
						.getText().toString());
			} catch (Exception e) {
				Log.d("list_event_adapter", "exception when parsing lat/lng");
			}
			
			//otvor novu 'stranku' s detailom o udalosti
			ListPageDetail lpd = new ListPageDetail();
			lpd
				.setActualisationDate(dateUpdate)
				.setDescription(desc)
				.setTitle(name)
				.setLocation(loc)
				.setImage(iconDrawable)
				.setLatLng(lat, lng);
			MyApp.mainActivity.goToPage(lpd);
		} catch (Exception e) {
			Log.d("list_event_adapter", "onClick-exception("+e.getMessage()+")");
			Toast toast = Toast.makeText(getContext(),
					MyApp.mainActivity.getString(R.string.go_to_page_error),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Procedura na naplnenie objektu "listEventAdapter" polozkami typu Event
	 **/
	public void setData(List<Event> data) {
		// Passing null only empties the adapter, which gives an empty list.
		clear();
		if (data != null) {
			for (Event appEntry : data) {
				add(appEntry);
			}
		}
	}
}
