/*
 * Converts between JSON text, Jackson-bound model objects and org.json JSONObject or JSONArray
 * values. Each method builds its own ObjectMapper, so a custom deserializer, root wrapping or view
 * set in one call never affects another. Most methods print the stack trace and return null when
 * Jackson fails. toList(String, Class) and toStringList throw JSONException instead.
 * toList(String, Class) binds each element through toObject and turns a null element into an
 * exception that names its index.
 */
package be.mt.corelib.util;

import be.mt.corelib.model.JacksonModel;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JacksonUtils {

    /**
     * Parses the JSON text into an instance of c using a default ObjectMapper. On any parse,
     * mapping or I/O failure the stack trace is printed and null is returned, so callers must
     * treat null as failure.
     */
    public static <T> T toObject(String jsonObject, Class<T> c) {

        Object result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.readValue(jsonObject, c);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (T) result;
    }

    /**
     * Works like toObject(String, Class), but a non-null deserializer is registered for c in a
     * module on this call's mapper only. A null deserializer falls back to default binding.
     */
    public static <T> T toObject(String jsonObject, Class<T> c, JsonDeserializer<T> deserializer) {

        Object result = null;

        ObjectMapper mapper = new ObjectMapper();
        if (deserializer != null) {
            SimpleModule module = new SimpleModule("MyModule", new Version(1, 0, 0, null, null, null));
            module.addDeserializer(c, deserializer);
            mapper.registerModule(module);
        }
        try {
            result = mapper.readValue(jsonObject, c);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (T) result;
    }

    /**
     * @param jsonArray       : A JSONArray with elements of T
     * @param typeReference   : A typeReferenct<List<T>>
     * @return
     * @deprecated
     */
    @Deprecated
    public static <T extends JacksonModel> List<T> toList(String jsonArray, TypeReference<List<T>> typeReference) {
        return (List<T>) toList(jsonArray, typeReference, null, null);
    }

    
    @SuppressWarnings("unchecked")
	public static <T extends JacksonModel> List<T> toList(String jsonArray, Class<T> dataClazz) throws JSONException{

    	// org.json parses the outer array, then toObject binds the string form of each element on
    	// its own. A failing element therefore reports its index instead of failing the whole list
    	// silently.
    	JSONArray json = new JSONArray(jsonArray);
    	 final int len = json.length();
         final ArrayList<T> result = new ArrayList<T>(len);
         
         for (int i = 0; i < len; ++i) {
             final T item = (T)JacksonUtils.toObject(json.getString(i), dataClazz);
             
             // toObject returns null on failure, and that becomes a JSONException here. For
             // example, a bad third element gives "invalid list item at index: 2".
             if(item == null) {
            	 throw new JSONException("invalid list item at index: " + i);
             }
             result.add(item);
         }
         
         return result;
    }
    

    
    @SuppressWarnings("unchecked")
	public static <T extends JacksonModel> List<T> toListTest(String jsonArray, Class<T> dataClazz) throws JSONException{

    	JSONArray json = new JSONArray(jsonArray);
    	 final int len = json.length();
         final ArrayList<T> result = new ArrayList<T>(len);
         
         for (int i = 0; i < len; ++i) {
             final T item = (T)JacksonUtils.toObject(json.getString(i), dataClazz);
             
             if(item == null) {
            	result.add(item);
             }
             
             
         }
         
         return result;
    }
    
    
    /**
     * Unlike most methods here, Jackson failures are rethrown as a JSONException carrying the
     * original message, rather than returned as null.
     */
    public static List<String> toStringList(String jsonArray) throws JSONException{
    	ObjectMapper mapper = new ObjectMapper();
    	
		try {
			   return mapper.readValue(jsonArray, new TypeReference<List<String>>(){});
			} catch (JsonParseException e) {
				throw new JSONException(e.getMessage());
			} catch (JsonMappingException e) {
				throw new JSONException(e.getMessage());
			} catch (IOException e) {
				throw new JSONException(e.getMessage());
			}
			
	 }

    /**
     * @param jsonArray       : A JSONArray with elements of T
     * @param typeReference   : A typeReferenct<List<T>>
     * @param deserializer
     * @param deserializeTo
     * @return
     * @deprecated
     */
    @Deprecated
    public static List<? extends JacksonModel> toList(String jsonArray, TypeReference<?> typeReference, JsonDeserializer deserializer, Class<?> deserializeTo) {

        // This stays null if reading fails, so the caller gets null rather than an empty list.
        List<JacksonModel> list = null;

        ObjectMapper mapper = new ObjectMapper();
        if (deserializer != null) {

            SimpleModule module = new SimpleModule("MyModule", new Version(1, 0, 0, null, null, null));
            // The deserializer is registered for deserializeTo, not for the list type, so it
            // applies to the elements of that class inside the list.
            module.addDeserializer(deserializeTo, deserializer);
            mapper.registerModule(module);
        }
        try {
            // This is an unchecked cast; the actual element type is whatever typeReference
            // describes.
            list = (List<JacksonModel>) mapper.readValue(jsonArray, typeReference);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static JSONObject toJSONObject(Object value) {
        return toJSONObject(value, false, null);
    }

    public static JSONObject toJSONObject(Object value, boolean wrapRoot) {
        return toJSONObject(value, wrapRoot, null);
    }

    /**
     * Serializes the value to a JSON string with Jackson, then parses that string into a
     * JSONObject. Returns null if either step fails, including when the value serializes to
     * something other than an object, such as an array or a bare string.
     */
    public static JSONObject toJSONObject(Object value, boolean wrapRoot, Class<?> viewClazz) {

        ObjectMapper mapper = new ObjectMapper();

        if (wrapRoot) {
            // Root wrapping nests the output under a single key that names the value's root type,
            // instead of emitting the bare object.
            mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
        }

        try {
            // Map entries with a null value are left out of the output. Null bean properties are
            // not affected by this setting.
            mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

            if (viewClazz != null) {
               // Only the properties visible in viewClazz are written.
               return  new JSONObject(mapper.writerWithView(viewClazz).writeValueAsString(value));
            } else {
                return  new JSONObject(mapper.writeValueAsString(value));
            }

        } catch (JsonGenerationException e) {
            e.printStackTrace();

        } catch (JsonMappingException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same string round-trip as toJSONObject, but turns a list of models into a
     * JSONArray. Returns null on failure.
     */
    public static JSONArray toJSONArray(List<? extends JacksonModel> list) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return new JSONArray(mapper.writeValueAsString(list));
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
