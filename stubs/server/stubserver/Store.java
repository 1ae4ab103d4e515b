// Part of the backend stand-in (see StubServer): its state, in memory, first loaded from a JSON data file.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The backend's state: named lists of JSON objects ("users", "schools", "classes", "courses" from
 * the data file, and whatever the API areas add as the app writes). Each object keeps the field
 * names the app's JSON uses.
 */
public class Store {

	private final JsonObject data;
	private final AtomicLong ids = new AtomicLong(1000);

	public Store(JsonObject data) {
		this.data = data;
	}

	public static Store load(Path file) throws IOException {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		return new Store(JsonParser.parseString(text).getAsJsonObject());
	}

	/** The named list, made empty on first use. */
	public synchronized JsonArray list(String name) {
		if (!data.has(name)) {
			data.add(name, new JsonArray());
		}
		return data.getAsJsonArray(name);
	}

	/** The named object of the data file, made empty on first use. */
	public synchronized JsonObject object(String name) {
		if (!data.has(name)) {
			data.add(name, new JsonObject());
		}
		return data.getAsJsonObject(name);
	}

	/** The first object of the list whose field has the value as text, or null. */
	public synchronized JsonObject find(String list, String field, String value) {
		for (JsonElement e : list(list)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** Adds the object to the list, giving it a new id in idField when it has none. */
	public synchronized JsonObject add(String list, String idField, JsonObject o) {
		if (!o.has(idField)) {
			o.addProperty(idField, nextId());
		}
		list(list).add(o);
		return o;
	}

	public String nextId() {
		return String.valueOf(ids.incrementAndGet());
	}

	/**
	 * The bytes of an uploaded file, whichever area stored it: an object of any list holding the
	 * bytes in Base64 under "data", with this id under one of the id fields the app's JSON uses.
	 * Ids are unique across lists, as nextId() makes them all.
	 */
	public synchronized byte[] fileData(String id) {
		for (Map.Entry<String, JsonElement> list : data.entrySet()) {
			if (!list.getValue().isJsonArray()) {
				continue;
			}
			for (JsonElement e : list.getValue().getAsJsonArray()) {
				JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
				if (o == null || !o.has("data")) {
					continue;
				}
				for (String field : new String[] { "id", "resourceId", "resourceModuleId", "rId" }) {
					if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(id)) {
						return Base64.getDecoder().decode(o.get("data").getAsString());
					}
				}
			}
		}
		return null;
	}

	public JsonObject user(String userId) {
		return find("users", "userId", userId);
	}
}
