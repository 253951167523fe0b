package com.bellalix.data;

import com.bellalix.eds.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One traffic event of the server's feed.
 */
public class Event {

	public String type;
	public int type_id;
	public String name;
	public int id;
	public String region;
	public String location;
	public String description;
	public String styleUrl;
	public long dateUpdate; // ms
	public float lat;
	public float lng;
	public int iconDrawable;

	/** Icons by kind - 2, the report form's button tags. */
	private static final int[] KIND_ICONS = { R.drawable.hd_hliadka, R.drawable.hd_nehoda,
			R.drawable.hd_obmedzenie, R.drawable.hd_mobilnahliadka, R.drawable.hd_mobilradar,
			R.drawable.hd_radar, R.drawable.hd_uzavierka, R.drawable.hd_nebez_smyku,
			R.drawable.hd_sneh_na_vozovke, R.drawable.hd_kolona, R.drawable.hd_praca_na_ceste };

	/**
	 * The icon of an event kind given as "#kindN"; an unknown kind gets map_icon_bg.
	 */
	public static int getEventIconIdFromItsKind(String kind) {
		try {
			// Parsed before the prefix check. A null or short kind throws and falls through to
			// map_icon_bg. A kind without the prefix either fails to parse or is rejected below.
			// Example: "#kind2" gives index 0, the first icon.
			int index = Integer.parseInt(kind.substring("#kind".length())) - 2;
			if (kind.startsWith("#kind") && index >= 0 && index < KIND_ICONS.length) {
				return KIND_ICONS[index];
			}
		} catch (RuntimeException e) {
			// not a kind
		}
		return R.drawable.map_icon_bg;
	}

	/**
	 * The event nearest to the point, or null when there are none.
	 */
	public static Event findClosestEvent(double lat, double lng, List<Event> events) {
		Event closest = null;
		double closestDistance = Double.MAX_VALUE;
		// A null list and an empty list both give null.
		if (events == null) {
			return null;
		}
		for (Event event : events) {
			double distance = MapHelper.distanceBetweenPoints(new LatLng(lat, lng), new LatLng(event.lat, event.lng));
			// Strict less-than keeps the first of several equally close events.
			if (distance < closestDistance) {
				closestDistance = distance;
				closest = event;
			}
		}
		return closest;
	}
}
