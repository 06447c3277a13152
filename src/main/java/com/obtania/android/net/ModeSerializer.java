/*
 * Gson adapter that writes a Mode as a bare JSON number and reads it back the same way, so Mode
 * values travel as their integer id rather than as JSON objects.
 */
package com.obtania.android.net;

import com.obtania.android.logic.Mode;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ModeSerializer implements JsonDeserializer<Mode>, JsonSerializer<Mode> {

	public ModeSerializer() {
	}

	@Override
	public Mode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// Expects a numeric primitive; getAsInt throws on a JSON object, an array or a non-numeric
		// string instead of producing a default Mode.
		return new Mode(json.getAsInt());
	}

	@Override
	public JsonElement serialize(Mode src, Type typeOfSrc, JsonSerializationContext context) {
		// Writes only the id field; for example, a Mode with id 3 becomes 3, which deserialize
		// turns back into new Mode(3).
		return new JsonPrimitive(Integer.valueOf(src.id));
	}
}
