package be.mt.corelib.model;

import be.mt.corelib.util.JacksonUtils;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.JSONObject;

/**
 * Unknown JSON properties are ignored here, and handleUnknown below absorbs them as well.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JacksonModel {

    @JsonAnySetter
    public void handleUnknown( String key, Object value ) {
        // Necessary for the @JsonAnySetter, Jackson would complain 'Unknown property' otherwise
        // Because there are no setters/getters (for aesthetic reasons). We're relying on the JSON serialization
        // Magic of Jackson which works with public members.
    }

    public JSONObject toJSONObject() {
        return toJSONObject(null);
    }

    /**
     * A null viewClass means no Jackson view filtering.
     */
    public JSONObject toJSONObject(Class<?> viewClass) {
        return JacksonUtils.toJSONObject(this, false, viewClass);
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
