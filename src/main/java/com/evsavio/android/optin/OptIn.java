/*
 * Converts opt-in definitions between JSON, concrete subclasses and Android intents. A static
 * two-way registry ties each type string to one subclass. fromJson finds the class from the "type"
 * field and builds it through its public (JSONObject) constructor; the static toJson does the
 * reverse lookup on the runtime class. Every construction runs the subclass's validateProperties
 * before the properties are stored. getIntent attaches the whole serialized opt-in under
 * "optIn.serializedJson", and fromIntent parses that extra back.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.util.CollectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OptIn {

   public static final String JSON_KEY_TYPE = "type";
   public static final String JSON_KEY_PROPERTIES = "properties";
   public static final String TYPE_NATIVE = "native";
   public static final String TYPE_WEBVIEW = "web";

   private static final Map<String,Class<? extends OptIn>> classesByType;
   private static final Map<Class<? extends OptIn>,String> typesByClass;

   static {
      Map<String,Class<? extends OptIn>> types = new HashMap<String,Class<? extends OptIn>>();
      types.put(TYPE_NATIVE, NativeOptIn.class);
      types.put(TYPE_WEBVIEW, WebViewOptIn.class);
      classesByType = Collections.unmodifiableMap(types);
      // Built from the same registry, so a new type needs only a put above to work in both
      // directions.
      typesByClass = Collections.unmodifiableMap(CollectionUtils.invertMap(classesByType));
   }

   protected final JSONObject mProperties;

   public static OptIn fromIntent(Intent intent) throws JSONException {
      String jsonString = intent.getStringExtra("optIn.serializedJson");
      return OptIn.fromJson(new JSONObject(jsonString));
   }

   /**
    * The type must be registered in the static map; an unregistered one gives a JSONException. A
    * JSONException thrown by the subclass constructor or its validateProperties arrives wrapped in
    * InvocationTargetException, so it surfaces as RuntimeException, not JSONException.
    */
   public static OptIn fromJson(JSONObject json) throws JSONException {
      String type = json.getString(JSON_KEY_TYPE);

      Class<? extends OptIn> cls = classesByType.get(type);
      if (cls == null)
         throw new JSONException("Unrecognized opt-in type [" + type + "]");

      JSONObject properties;
      // isNull is true for a missing key and for an explicit JSON null, so either case reaches the
      // subclass constructor as null properties.
      if (json.isNull(JSON_KEY_PROPERTIES)) {
         properties = null;
      } else {
         properties = json.getJSONObject(JSON_KEY_PROPERTIES);
      }

      try {
         // Each subclass needs a public constructor taking exactly one JSONObject, because
         // getConstructor finds only public ones; without it, NoSuchMethodException becomes a
         // RuntimeException.
         Constructor<? extends OptIn> cons = cls.getConstructor(JSONObject.class);
         return cons.newInstance(properties);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      } catch (InstantiationException e) {
         throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
         throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
         throw new RuntimeException(e);
      }
   }

   public static JSONObject toJson(OptIn optIn) throws JSONException {
      JSONObject jsonObj = new JSONObject();
      // Lookup is by exact runtime class, so a class not put in the registry gets a null type.
      String type = typesByClass.get(optIn.getClass());
      jsonObj.put(JSON_KEY_TYPE, type);
      jsonObj.put(JSON_KEY_PROPERTIES, optIn.toJson());
      return jsonObj;
   }

   public OptIn(JSONObject properties) throws JSONException {
      // Validation runs before the field is assigned and before the subclass constructor body, so
      // validateProperties must work only on its argument.
      validateProperties(properties);
      mProperties = properties;
   }

   /**
    * Generates an intent for displaying this opt-in dialog.
    */
   public abstract Intent buildIntent(Context context);

   protected abstract void validateProperties(JSONObject properties) throws JSONException;

   public Intent getIntent(Context context) {
      try {
         Intent intent = buildIntent(context);
         if (intent != null) {
            // Skipped when buildIntent returns null, as WebViewOptIn does for a null url; the
            // caller then gets null.
            String jsonString = toJson(this).toString();
            intent.putExtra("optIn.serializedJson", jsonString);
         }
         return intent;
      } catch (JSONException e) {
         Log.e("OptIn", "Error generating JSON for opt-in Intent", e);
         // A serialization failure gives a null intent rather than an exception, so callers must
         // check for null.
         return null;
      }
   }

   /**
    * Returns the stored properties object itself, not a copy.
    */
   public JSONObject toJson() {
      return mProperties;
   }

}
