/*
 * Parses text into one JSON object and checks that a string is non-null and non-empty.
 */
package com.lanvebex.content.utilities;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import matrix.db.Context;

/**
 * Stand-in for the platform's content helpers.
 */
public final class ContentCommonUtilities
{
	private ContentCommonUtilities()
	{
	}

	public static JsonObject readJsonObjectFromString(Context context, String text)
	{
		try (JsonReader reader = Json.createReader(new StringReader(text)))
		{
			return reader.readObject();
		}
	}

	public static boolean isNotNullAndNotEmpty(String text)
	{
		return text != null && !text.isEmpty();
	}
}
