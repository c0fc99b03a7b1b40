/*
 * Turns a pen point into a flat record, or rebuilds a pen point from a JSON record that uses the
 * same short keys. The first constructor normalizes the timestamp and rounds the coordinates. It
 * then picks a student id from a page mask, a recent student or the user's own pages. Last, it
 * takes a sequence number from shared preferences and advances it on each call. toMap exports the
 * values as a map keyed by the short field names.
 */
package com.telveria.module.pen;

import android.content.SharedPreferences;

import com.bbb.bpen.model.PointData;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PenPointData {
	public long pi;
	public float x;
	public float y;
	public float w;
	public int si;
	public int ei;
	public long ts;
	public int pt;
	public String sid;
	public long se;
	public String userId;

	public PointData originalPoint;

	public PenPointData (PointData point, ReadableMap stuMask, ArrayList ownPages, String lastStuId, long lastStuTime, long stuTimeOut, String userId, DecimalFormat numberFormatter, SharedPreferences sharedPref) {
		this.originalPoint = point;

		long timestamp = getTimeStamp(point);

		this.pi = point.getPage_id();
		this.pt = point.getPaper_type();
		this.x = getFormatterNumber(numberFormatter, point.get_x());
		this.y = getFormatterNumber(numberFormatter, point.get_y());
		this.w = getFormatterNumber(numberFormatter, point.getlinewidth());
		// The flags are inverted: si and ei are 0 when the point starts or ends a stroke, and 1
		// otherwise.
		this.si = point.isStroke_start() ? 0 : 1;
		this.ei =  point.isStroke_end() ? 0 : 1;
		this.ts = timestamp;
		this.userId = userId;

		// The page key joins page id and paper type, so page 5 of type 2 gives "5-2"; it indexes
		// both stuMask and ownPages.
		String pageKey = this.pi + "-" + this.pt;

		String maskStuId = stuMask != null && stuMask.hasKey(pageKey) ? stuMask.getString(pageKey) : null;
		// A masked page wins; otherwise the last student id is reused only while this point lies
		// within stuTimeOut of lastStuTime, else sid stays null.
		if (maskStuId != null) {
			this.sid = maskStuId;
		} else if (lastStuId != null && (timestamp - lastStuTime) <= stuTimeOut) {
			this.sid = lastStuId;
		}
		// Pages the user owns override any student id with userId itself.
		if (ownPages != null && ownPages.contains(pageKey)) {
			this.sid = userId;
		}

		// The counter is kept per user, page, type and, when sid is set, student, as in "u_5_2_s".
		// A new key starts at 0, and commit writes the incremented value synchronously so the next
		// point on that key gets se + 1.
		String seKey = userId + '_' + this.pi + '_' +this.pt;
		if (this.sid != null) {
			seKey = seKey + '_' + this.sid;
		}
		this.se = sharedPref.getLong(seKey, 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(seKey, this.se + 1);
		editor.commit();
	}

	/**
	 * sid, se and userId are left unset here; a missing key stops parsing and leaves the remaining
	 * fields at their defaults.
	 */
	public PenPointData (JSONObject point) {
		try {
			this.pi = (long) point.getDouble("pi");
			this.pt = point.getInt("pt");
			this.x = (float) point.getDouble("x");
			this.y = (float) point.getDouble("y");
			this.w = (float) point.getDouble("w");
			this.si = point.getInt("si");
			this.ei = point.getInt("ei");
			this.ts = point.getLong("ts");

			// ts is in milliseconds; the pen's own time stamp is in seconds
			this.originalPoint = new PointData(this.pt, this.pi, this.x, this.y, 0, this.si == 0,(int) (this.ts / 1000), this.ei == 0);
			// the line width is written into the private field via reflection
			Field linewidth = this.originalPoint.getClass().getDeclaredField("linewidth");
			linewidth.setAccessible(true);
			linewidth.set(this.originalPoint, this.w);
			linewidth.setAccessible(false);
		} catch(JSONException | NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same short keys the JSON constructor reads, plus sid and se; userId and
	 * originalPoint are not included.
	 */
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("pi", this.pi);
		map.put("x", this.x);
		map.put("y", this.y);
		map.put("w", this.w);
		map.put("si", this.si);
		map.put("ei", this.ei);
		map.put("ts", this.ts);
		map.put("pt", this.pt);

		map.put("sid", this.sid);
		map.put("se", this.se);

		return map;
	}

	/**
	 * BigDecimal keeps the float's exact value, format rounds it to the pattern's digits, and
	 * parsing turns the text back into a float.
	 */
	private float getFormatterNumber(DecimalFormat numberFormatter, float number) {
		return Float.parseFloat(numberFormatter.format(new BigDecimal(number)));
	}

	private long getTimeStamp(PointData point) {
		long timestamp = point.getTime_stamp();
		// A zero stamp is replaced by the current time in milliseconds; that value has 13 digits,
		// so the seconds conversion below leaves it alone.
		if (timestamp == 0) {
			timestamp = new Date().getTime();
		}
		// a 10-digit value is in seconds; convert it to milliseconds
		if (String.valueOf(timestamp).length() == 10) {
			timestamp = timestamp * 1000;
		}
		return timestamp;
	}
}
