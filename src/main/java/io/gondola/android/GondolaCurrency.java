/*
 * Holds a named currency amount that can be built from another currency, a JSON object or a JSON
 * string, and written back out as a JSON object.
 */
package io.gondola.android;

import org.json.JSONObject;

public class GondolaCurrency {

	public String name;
	
	public double amount;
	
	public GondolaCurrency() {
		
	}
	
	/**
	 * The name comes from "name" and falls back to "currency". Any other input type, or a parse
	 * failure, leaves name null and amount 0 and prints a message only in debug mode.
	 */
	public GondolaCurrency(Object currency) {
		if (currency instanceof GondolaCurrency) {
			this.amount = ((GondolaCurrency)currency).amount;
			this.name = ((GondolaCurrency)currency).name;
		}
		else if (currency instanceof JSONObject) {
			JSONObject jobj = (JSONObject)currency;
			try {
				if (jobj.has("name")) {
					this.name = jobj.getString("name");
				}
				else if (jobj.has("currency")) {
					this.name = jobj.getString("currency");
				}
				// getDouble throws when "amount" is missing or not numeric, so the name may
				// already be set while amount stays 0.
				this.amount = jobj.getDouble("amount");
			}catch(Exception e) {
				if (GondolaClient.debug)
					System.out.println("Can't parse: "+currency.toString() + "as a gondola currency");
			}
		}
		else if (currency instanceof String) {
			try {
				JSONObject jobj = new JSONObject(currency.toString());
				if (jobj.has("name")) {
					this.name = jobj.getString("name");
				}
				else if (jobj.has("currency")) {
					this.name = jobj.getString("currency");
				}			
				this.amount = jobj.getDouble("amount");
			}catch(Exception e) {
				if (GondolaClient.debug)
					System.out.println("Can't parse: "+currency.toString() + "as a gondola currency");
			}
		}
		else {
			if (GondolaClient.debug)
				System.out.println("Can't parse: "+currency.toString() + "as a gondola currency");
		}
	}

	/**
	 * Writes the name under "currency", which the constructor also accepts, so the output can be
	 * parsed back. JSON errors are swallowed and may leave the object partly filled.
	 */
	public JSONObject toJSON() {
		JSONObject jobj = new JSONObject();
		
		try {
			jobj.put("currency",this.name);
			jobj.put("amount", this.amount);			
		}catch (Exception e) { }
		
		return jobj;
	}

}
