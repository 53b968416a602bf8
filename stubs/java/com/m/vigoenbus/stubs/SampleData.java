// Shared loader for the stand-ins' sample data (not part of the app): reads the Firebase-style JSON
// export that the database stand-in and the real-time arrivals server both serve from.
package com.m.vigoenbus.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The file is named by the system property {@value #PROPERTY}, by default
 * {@value #DEFAULT_PATH} relative to the working directory. It is read anew on every call, so a
 * test may point the property at another file at any time.
 */
public final class SampleData {

	public static final String PROPERTY = "vigoenbus.firebase.data";
	public static final String DEFAULT_PATH = "stubs/firebase-sample.json";

	private SampleData() {
	}

	/**
	 * The whole export as one object: "paradas_location" and "paradas" at the top.
	 */
	public static JSONObject load() throws IOException, JSONException {
		String file = System.getProperty(PROPERTY, DEFAULT_PATH);
		byte[] bytes = Files.readAllBytes(Paths.get(file));
		return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
	}
}
