/*
 * Base for REST clients: each instance builds one Gson that formats dates as yyyy-MM-dd HH:mm:ss,
 * converts Mode through ModeSerializer and pretty-prints its JSON output.
 */
package com.obtania.android.net;

import com.obtania.android.logic.Mode;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AbstractRESTClient {
	public Gson gson;
		
	public AbstractRESTClient() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		gsonBuilder.registerTypeAdapter(Mode.class, new ModeSerializer());
		gsonBuilder.setPrettyPrinting();
		gson = gsonBuilder.create();
	}

	public static final String USER_AGENT = "Android";
}
