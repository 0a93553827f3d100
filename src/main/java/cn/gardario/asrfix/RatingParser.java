/*
 * Turns '#'-separated word-score text into a JSON array of objects with word, begin, end and score
 * fields.
 */
package cn.gardario.asrfix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingParser {
	/**
	 * Skips segments containing <s> or </s> and cuts each word at its first '('. For example,
	 * hello(2) 10 50 85 gives word hello, begin 10, end 50 and score 85. A non-numeric field
	 * throws NumberFormatException to the caller.
	 */
	protected static JSONArray parseRawJson(String raw) {
		String[] lines = raw.split("#");
		JSONArray array = new JSONArray();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].contains("<s>") || lines[i].contains("</s>")) {
				continue;
			}
			String[] infos = lines[i].split("\\s+");
			String word = infos[0];
			int index = word.indexOf("(");
			if (index != -1) {
				word = word.substring(0, index);
			}
			long begin = Long.valueOf(infos[1]);
			long end = Long.valueOf(infos[2]);
			int score = Integer.valueOf(infos[3]);

			JSONObject obj = new JSONObject();
			try {
				obj.put("word", word);
				obj.put("begin", begin);
				obj.put("end", end);
				obj.put("score", score);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		return array;
	}

	/**
	 * Skips lines[0], which the manager reads as the total score, and converts seconds to
	 * milliseconds by truncation. For example, apple 0.25 0.8 90 gives begin 250, end 800 and
	 * score 90.
	 */
	protected static JSONArray parseRawJson1(String[] lines) {
		int size = lines.length - 1;
		JSONArray array = new JSONArray();
		for (int i = 0; i < size; i++) {
			String[] infos = lines[i + 1].split("\\s+");
			String word = infos[0];
			long begin = (long) (Float.valueOf(infos[1]) * 1000);
			long end = (long) (Float.valueOf(infos[2]) * 1000);
			int score = Integer.valueOf(infos[3]);

			JSONObject obj = new JSONObject();
			try {
				obj.put("word", word);
				obj.put("begin", begin);
				obj.put("end", end);
				obj.put("score", score);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		return array;
	}
}
