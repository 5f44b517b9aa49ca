/*
 * A Gson adapter pair for Joda Period. Serialize and deserialize are inverses through the period's
 * ISO-8601 text, so a period written to JSON parses back to an equal value.
 */
package emr.hbase.backup.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.Period;

/**
 * Writes a Joda Period as ISO-8601 text, such as PT2H, and reads it back.
 */
public class PeriodTypeAdapter implements JsonSerializer<Period>, JsonDeserializer<Period> {

  @Override
  public JsonElement serialize(Period src, Type typeOfSrc, JsonSerializationContext context) {
    return new JsonPrimitive(src.toString());
  }

  @Override
  public Period deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    // Period.parse throws IllegalArgumentException on text that is not an ISO-8601 period.
    return Period.parse(json.getAsString());
  }
}
