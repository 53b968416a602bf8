// Stand-in for the real-time arrivals service (not reachable here): a loopback HTTP server that
// answers the app's POST {"id": <stop>} with the next departures taken from the sample
// timetables (SampleData's paradas/<id>/h), as {"s":2,"h":[{"id","nombre","rt","tstr","restante"}]}.
package com.m.vigoenbus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

public final class RealTimeServer {

	public static final String PROPERTY = "vigoenbus.realtime.url";
	private static final int MINUTES_PER_DAY = 24 * 60;
	private static final int PER_LINE = 2;
	private static String url;

	private RealTimeServer() {
	}

	/**
	 * Starts the server once (later calls return the same URL) and publishes its URL in the
	 * system property {@value #PROPERTY}.
	 */
	public static synchronized String start() throws IOException {
		if (url == null) {
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/realtime", RealTimeServer::handle);
			server.setExecutor(Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "realtime-stand-in");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts the server.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while starting", e);
			}
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/realtime";
			System.setProperty(PROPERTY, url);
		}
		return url;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			long id;
			try {
				Object value = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("id");
				if (!(value instanceof Number)) {
					throw new JSONException("id is not a number");
				}
				id = ((Number) value).longValue();
			} catch (JSONException e) {
				status = 400;
				id = -1;
			}
			body = status == 400 ? new JSONObject().put("error", "bad request").toString()
					: answer(String.valueOf(id), LocalDateTime.now()).toString();
		} catch (IOException | JSONException | RuntimeException e) {
			status = 500;
			body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject answer(String id, LocalDateTime now) throws IOException, JSONException {
		JSONObject stop = SampleData.load().optJSONObject("paradas");
		stop = stop == null ? null : stop.optJSONObject(id);
		String h = stop == null ? null : stop.optString("h", null);
		if (h == null) {
			return new JSONObject().put("s", 1).put("h", new JSONArray());
		}
		JSONObject timetable = new JSONObject(h);
		int nowMinute = now.getHour() * 60 + now.getMinute();
		JSONObject today = timetable.optJSONObject(dayType(now.getDayOfWeek()));
		JSONObject tomorrow = timetable.optJSONObject(dayType(now.getDayOfWeek().plus(1)));
		List<JSONObject> estimates = new ArrayList<>();
		Iterator<String> lines = today == null ? Collections.emptyIterator() : today.keys();
		while (lines.hasNext()) {
			String line = lines.next();
			int found = 0;
			for (String[] departure : departures(today.getJSONArray(line))) {
				int minute = Integer.parseInt(departure[0]);
				if (minute >= nowMinute && found < PER_LINE) {
					estimates.add(estimate(line, departure[1], minute - nowMinute));
					found++;
				}
			}
			// Past the line's last departure: its first one of the next day, across midnight.
			JSONArray next = tomorrow == null ? null : tomorrow.optJSONArray(line);
			if (found == 0 && next != null && next.length() > 0) {
				String[] first = departures(next).get(0);
				estimates.add(estimate(line, first[1], MINUTES_PER_DAY - nowMinute + Integer.parseInt(first[0])));
			}
		}
		estimates.sort(Comparator.comparingInt(e -> e.optInt("restante")));
		return new JSONObject().put("s", 2).put("h", new JSONArray(estimates));
	}

	/**
	 * Each "HH:MM -> Destination" entry as {minute of the day, destination}, earliest first.
	 */
	private static List<String[]> departures(JSONArray entries) throws JSONException {
		List<String[]> out = new ArrayList<>();
		for (int i = 0; i < entries.length(); i++) {
			String entry = entries.getString(i);
			int arrow = entry.indexOf(" -> ");
			String time = (arrow < 0 ? entry : entry.substring(0, arrow)).trim();
			String[] hm = time.split(":");
			int minute = Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
			out.add(new String[]{String.valueOf(minute), arrow < 0 ? "" : entry.substring(arrow + 4).trim()});
		}
		out.sort(Comparator.comparingInt(d -> Integer.parseInt(d[0])));
		return out;
	}

	private static JSONObject estimate(String line, String destination, int minutes) throws JSONException {
		return new JSONObject().put("id", line).put("nombre", destination).put("rt", false)
				.put("tstr", minutes + " min").put("restante", minutes);
	}

	private static String dayType(DayOfWeek day) {
		return day == DayOfWeek.SATURDAY ? "S01" : day == DayOfWeek.SUNDAY ? "F01" : "L01";
	}
}
