/*
 * Persists ServerRequests in the requests table so they can be listed, reloaded and deleted by an
 * integer id chosen by the caller. A request is stored as its name, its action, a JSON object of
 * its parameters, and optional file content and type. getRequest reverses this: it rebuilds a
 * ServerRequest from name and action and re-adds each decoded parameter. encodeParameters and
 * decodeParameters are a matched pair, so string values round-trip unchanged.
 */
package com.evleto.android.core.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.evleto.android.connectivity.ServerRequest;
import com.lormevo.android.widgets.storage.ReadWriteStorage;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestStorage extends StorageAccessor {

	public RequestStorage(ReadWriteStorage storage) {
		super(storage);
	}

	/**
	 * Ids come back in ascending order.
	 */
	public List<Integer> getRequestIds() {
		List<Integer> ids = new ArrayList<>();

		Cursor cursor = null;
		try {
			cursor = query("requests",
					new String[]{
							"_id"
					}, null, null, null,
					"_id");
			// An empty table leaves the list empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ids.add(cursor.getInt(
						cursor.getColumnIndex("_id")));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ids;
	}

	/**
	 * The caller supplies the id; the insert throws on a constraint failure instead of ignoring
	 * it.
	 */
	public void storeRequest(final ServerRequest request, final Integer id) {
		execute(new DatabaseOperation() {
			@Override
			public Object run(SQLiteDatabase database) {
				ContentValues cv = new ContentValues();
				putRequestValues(cv, request, id);

				database.insertOrThrow(
						"requests",
						null, cv);
				return null;
			}
		});
	}

	private void putRequestValues(ContentValues values, ServerRequest request, Integer id) {
		// control holds the request name and message its action; readRequest maps them back the
		// same way.
		values.put("_id", id);
		values.put("control", request.getName());
		values.put("message", request.getAction());
		values.put("parameters", encodeParameters(
				request.getParams()));
		values.put("file", request.getFileContent());
		values.put("fileContentType", request.getFileContentType());
	}

	private String encodeParameters(Map<String, String> parameters) {
		StringWriter writer = new StringWriter();
		JsonWriter jw = new JsonWriter(writer);
		try {
			jw.beginObject();
			if (parameters != null) {
				Set<String> names = parameters.keySet();
				// A null value is written as JSON null, which decodeParameters reads back as
				// null.
				for (String name : names) {
					// Example: {a=1, b=x} is written as {"a":"1","b":"x"}; key order follows the
					// map's iteration.
					jw.name(name).value(parameters.get(name));
				}
			}
			jw.endObject();
		} catch (IOException e) {
			// the output is kept as far as it was written
		}

		// A null map gives "{}".
		return writer.toString();
	}

	public void deleteRequest(final Integer id) {
		execute(new DatabaseOperation() {
			@Override
			public Object run(SQLiteDatabase database) {
				database.delete("requests",
						"_id = ?",
						new String[]{id.toString()});
				return null;
			}
		});
	}

	/**
	 * Returns null when no row has the given id.
	 */
	public ServerRequest getRequest(Integer id) {
		ServerRequest request = null;

		Cursor cursor = null;
		try {
			cursor = query("requests", ColumnSchemas.ControlRequests.ControlMessages.ControlMessage.columns,
					"_id = ?",
					new String[]{id.toString()}, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				request = readRequest(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return request;
	}

	private ServerRequest readRequest(Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex("control"));
		String action = cursor.getString(cursor.getColumnIndex("message"));

		ServerRequest request = new ServerRequest(name, action);

		// Parameters are re-added in HashMap order, which may differ from the stored order.
		Map<String, String> params = decodeParameters(cursor.getString(
				cursor.getColumnIndex("parameters")));
		Set<String> keys = params.keySet();
		for (String key : keys) {
			request.addParam(key, params.get(key));
		}

		// The file bytes and content type are restored as stored.
		request.setFileContent(cursor.getBlob(cursor.getColumnIndex("file")));
		request.setFileContentType(cursor.getString(
				cursor.getColumnIndex("fileContentType")));

		return request;
	}

	private Map<String, String> decodeParameters(String source) {
		Map<String, String> parameters = new HashMap<>();

		JsonReader jr = new JsonReader(new StringReader(source));
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				String name = jr.nextName();
				// A JSON null has to be consumed with nextNull, because nextString does not accept
				// it.
				if (jr.peek() == JsonToken.NULL) {
					jr.nextNull();
					parameters.put(name, null);
				} else {
					// nextString also accepts JSON numbers and returns their text.
					parameters.put(name, jr.nextString());
				}
			}
			jr.endObject();
		} catch (IOException e) {
			// malformed input yields the entries read so far
		}

		return parameters;
	}

}
