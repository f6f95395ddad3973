/*
 * Reads typed values from a json-simple JSONObject. A missing key, or one mapped to null, gives
 * the caller's default, or null for arrays and objects.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONUtils {
  
  public static String optString(JSONObject obj, String key, String defaultValue) {
    Object o = obj.get(key);
    // A present value of another type throws ClassCastException instead of giving the default. For
    // example, a Long under this key fails here.
    return (o == null) ? defaultValue : (String) o;
  }
  
  public static double optDouble(JSONObject obj, String key, double defaultValue) {
    Object o = obj.get(key);
    // Any Number subtype is accepted, so a stored Long 3 gives 3.0.
    return (o == null) ? defaultValue : ((Number) o).doubleValue();
  }
  
  public static float optFloat(JSONObject obj, String key, float defaultValue) {
    Object o = obj.get(key);
    return (o == null) ? defaultValue : ((Number) o).floatValue();
  }
  
  public static long optLong(JSONObject obj, String key, long defaultValue) {
    Object o = obj.get(key);
    return (o == null) ? defaultValue : ((Number) o).longValue();
  }
  
  public static JSONArray optArray(JSONObject obj, String key) {
    Object o = obj.get(key);
    return (o == null) ? null : (JSONArray) o;
  }
  
  public static JSONObject optObject(JSONObject obj, String key) {
    Object o = obj.get(key);
    return (o == null) ? null : (JSONObject) o;
  }

}
