/*
 * Builds the Gson used by both metrics classes, with adapters for Joda DateTime and Period. HTML
 * escaping is turned off, so characters such as < or = are written as they are.
 */
package emr.hbase.backup.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Create specific configuration to Serialize and deserialize objects
 * using JSON
 */
public class JsonUtils {
  
  public static Gson createGson() {
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter());
    builder.registerTypeAdapter(Period.class, new PeriodTypeAdapter());
    builder.disableHtmlEscaping();
    return builder.create();
  }
}
