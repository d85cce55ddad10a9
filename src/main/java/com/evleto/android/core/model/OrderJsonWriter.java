/*
 * Writes a map of int keys to string values as one flat JSON object through Gson's JsonWriter and
 * returns the text.
 */
package com.evleto.android.core.model;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class OrderJsonWriter
{
	public String toJson(Map<Integer, String> image_flags)
	{
		StringWriter writer = new StringWriter();
		writeMap(image_flags, new JsonWriter(writer));
		return writer.toString();
	}

	private void writeMap(Map<Integer, String> orderFlags, JsonWriter out)
	{
		try
		{
			out.beginObject();
			// Keys become their decimal strings in the map's iteration order: a sorted map {3="a",
			// 10="b"} gives {"3":"a","10":"b"}.
			for (Integer key : orderFlags.keySet())
			{
				out.name(String.valueOf(key)).value(orderFlags.get(key));
			}
			out.endObject();
		}
		catch (IOException e)
		{
			// The IOException is printed and swallowed, so toJson still returns whatever had been
			// written up to that point.
			e.printStackTrace();
		}
	}
}
