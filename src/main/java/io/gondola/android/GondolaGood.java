/*
 * Holds a good's name, prices, property map, monetary and good values and its consumable and
 * available flags. It renders them as a JSON string.
 */
package io.gondola.android;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GondolaGood {

	public String name;
	
	public ArrayList<GondolaCurrency> prices;
	
	public HashMap<String,Object> properties;
	
	public ArrayList<GondolaCurrency> monetaryValue;
	
	public ArrayList<String> goodValue;

	public boolean isConsumable;
	
	public boolean isAvailable;
	
	/**
	 * Each price and monetary value is written through GondolaCurrency.toJSON, and properties are
	 * copied key by key. A null list or map, or any JSON failure, is caught and falls back to
	 * Object's default string, with a stack trace in debug mode.
	 */
	@Override
	public String toString() {
		try {
			JSONObject jobj = new JSONObject();

			JSONArray pricearray = new JSONArray();
			for (int i = 0; i < prices.size(); i++) {
				pricearray.put(prices.get(i).toJSON());
			}
			jobj.put("prices", pricearray);
			jobj.put("name", this.name);

			JSONObject properties = new JSONObject();
			for (String key : this.properties.keySet()) {
				properties.put(key, this.properties.get(key));
			}
			jobj.put("properties", properties);

			JSONArray array = new JSONArray();
			for (int i = 0; i < monetaryValue.size(); i++) {
				array.put(monetaryValue.get(i).toJSON());
			}
			jobj.put("monetaryValue", array);

			array = new JSONArray();
			for (int i = 0; i < goodValue.size(); i++) {
				array.put(goodValue.get(i));
			}
			jobj.put("goodValue", array);

			jobj.put("isConsumable",this.isConsumable);
			jobj.put("isAvailable",this.isAvailable);
			return jobj.toString();
		}catch(Exception e) {
			if (GondolaClient.debug)
				e.printStackTrace();
			return super.toString();
		}
		
	}
	
}
