/*
 * Converts lists of map points to and from a JSON array of lat/lng objects, and to and from the
 * encoded polyline format through PolyUtil. The JSON parsers never throw: bad input gives an empty
 * list, or the points read before the first bad element.
 */
package com.welraren.util;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatLngJson
{
	public static String toJsonString(List<LatLng> latlng)
	{
		// A null or empty list gives an empty string rather than "[]".
		return ObjectUtils.isEmpty(latlng) ? "" : toJsonArray(latlng).toString();
	}
	
	public static JSONArray toJsonArray(List<LatLng> latlng)
	{
		JSONArray jArray = new JSONArray();
		if(ObjectUtils.isEmpty(latlng) == false)
		{
			int len = latlng.size();
			for(int i=0; i<len; i++)
			{
				JSONObject jObj = new JSONObject();
				try
				{
					LatLng item = latlng.get(i);
					jObj.put("lat", item.latitude);
					jObj.put("lng", item.longitude);
					jArray.put(jObj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// Stops at the first point that fails, so the array holds only the points
					// before it.
					break;
				}
			}
		}
		
		return jArray;
	}
	
	public static List<LatLng> parseLatLngs(String jsonStr)
	{
		List<LatLng> latlngs = new ArrayList<LatLng>();
		if(TextUtils.isEmpty(jsonStr) == false)
		{
			try
			{
				JSONArray jArray = new JSONArray(jsonStr);
				// fromJsonArray catches its own errors, so this catch only sees a string that is
				// not a JSON array.
				latlngs = fromJsonArray(jArray);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return latlngs;
	}
	
	public static List<LatLng> fromJsonArray(JSONArray jArray)
	{
		List<LatLng> latlngs = new ArrayList<LatLng>();
		try
		{
			int len = jArray.length();
			for(int i=0; i<len; i++)
			{
				JSONObject jObj = jArray.getJSONObject(i);
				double lat = jObj.getDouble("lat");
				double lng = jObj.getDouble("lng");
				latlngs.add(new LatLng(lat, lng));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return latlngs;
	}

	public static String encodePolyline(List<LatLng> latlongs)
	{
		return PolyUtil.encode(latlongs);
	}
	
	public static List<LatLng> decodePolyline(String polyline)
	{
		return PolyUtil.decode(polyline);
	}
}
