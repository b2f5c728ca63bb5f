/*
 * Turns JSON text into typed objects through one shared Gson instance. The instance parses
 * leniently and uses an adapter that reads Joda DateTime values from JSON strings.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class VeloCloudObjectConverter {

	private static final VeloCloudObjectConverter singletonInstance = new VeloCloudObjectConverter();
	/**
	 * Static, but assigned in the private constructor. The singleton is created during class
	 * initialization, so this is set before any readValue call can run.
	 */
	private static Gson gson;

	private VeloCloudObjectConverter() {
		gson = new GsonBuilder().setLenient().registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter()).create();
	}

	public static VeloCloudObjectConverter getInstance() {
		return singletonInstance;
	}

	public <T> T readValue(String json, Class<T> valueType) {
		return gson.fromJson(json, valueType);
	}
	
	public <T> T readValue(String json, java.lang.reflect.Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}

	private static class DateTimeTypeAdapter implements JsonDeserializer<DateTime> {
		@Override
		public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// The element is read as a string and parsed with Joda's ISO parser, so a non-ISO
			// value makes the read throw.
			return DateTime.parse(json.getAsString());
		}
	}
}
