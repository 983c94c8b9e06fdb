/*
 * Copies a JSONObject into a HashMap, recursing so that nested objects become maps and arrays
 * become lists, while every other value is kept as it is.
 */
package com.dratalia.ebike.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON into the plain maps and lists that go to JS.
 */
public class JsonUtils {
  public static HashMap<String, Object> toMap(JSONObject json) {
    HashMap<String, Object> map = new HashMap<>();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, value(json.opt(key)));
    }
    return map;
  }

  /**
   * Arrays are walked by index with opt, and each element is converted the same way; [1, {"a": 2}]
   * becomes a list holding 1 and a map of a to 2. JSONObject.NULL is not a JSONObject, so it
   * passes through unchanged.
   */
  private static Object value(Object value) {
    if (value instanceof JSONObject) {
      return toMap((JSONObject) value);
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(value(array.opt(i)));
      }
      return list;
    }
    return value;
  }
}
