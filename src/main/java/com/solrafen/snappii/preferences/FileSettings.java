/*
 * Keeps int and long settings in one JSON object per key, stored in the file
 * <directory>/settings/<key>.json. Every get reads and parses the whole file, and every put reads
 * it, adds or replaces one property, and rewrites the file as UTF-8 text.
 */
package com.solrafen.snappii.preferences;

import com.google.common.io.Files;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

public class FileSettings {
	protected File persistentDirectory;

	protected String key;

	public FileSettings(final File persistentDirectory,final String key) {
		this.persistentDirectory = persistentDirectory;
		this.key = key;
	}

	public int getInt(final String key, final int defValue) {
		final JsonElement objectByKey = getElementByKey(key);
		// A missing property returns defValue; an existing one is converted with getAsInt.
		return objectByKey != null ? objectByKey.getAsInt() : defValue;
	}

	public void putInt(final String key, final int value) {
		final JsonObject jsonObject = readPersistentSettings().getAsJsonObject();
		// addProperty replaces any existing value with the same name.
		jsonObject.addProperty(key, value);
		writePersistentSettings(jsonObject);
	}

	public long getLong(final String key, final long defValue) {
		final JsonElement objectByKey = getElementByKey(key);
		return objectByKey != null ? objectByKey.getAsLong() : defValue;
	}

	public void putLong(final String key, final long value) {
		final JsonObject jsonObject = readPersistentSettings().getAsJsonObject();
		jsonObject.addProperty(key, value);
		writePersistentSettings(jsonObject);
	}

	protected synchronized JsonElement readPersistentSettings() {
		final File file = getSettingsFile(this.key);

		JsonElement jsonElement;

		// A missing file or an IOException while reading gives an empty object, so the getters
		// then return their defaults.
		if (file.exists()) {
			try (FileReader reader = new FileReader(file)) {
				final JsonParser myJsonParser = new JsonParser();

				jsonElement = myJsonParser.parse(reader);
			} catch (IOException e) {
				jsonElement = new JsonObject();
			}
		} else {
			jsonElement = new JsonObject();
		}
		return jsonElement;
	}

	protected synchronized void writePersistentSettings(final JsonElement value) {
		final File file = getSettingsFile(this.key);

		try {
			// Overwrites the whole file. An IOException is swallowed, so the caller is not told
			// when the value was not saved.
			Files.write(value.toString(), file, Charset.forName("UTF-8"));
		} catch (IOException e) {
		}
	}

	private JsonElement getElementByKey(final String key) {
		final JsonElement jsonElement = readPersistentSettings();
		final JsonObject asJsonObject = jsonElement.getAsJsonObject();
		return asJsonObject.get(key);
	}

	private File getSettingsFile(final String settingsName) {
		// For directory D and key "7" this gives D/settings/7.json.
		final File file =
				new File(
						new File(this.persistentDirectory, "settings"),
						settingsName + ".json");
		return file;
	}

}
