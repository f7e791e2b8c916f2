/*
 * Wraps one org.json value (object, array, string, boolean, number or null), so configs can be
 * read by key path without null checks. Each lookup builds a new wrapper around the same
 * underlying value. Only parse and the typed getters can throw.
 */
package com.aldelia.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed JSON value. get walks keys and gives the one shared EmptyJSON for anything missing; the
 * typed getters throw when the value is not of their kind.
 */
public class JSON {

    /**
     * Shared by every failed lookup, so callers can test a result with == EmptyJSON. Its typed
     * getters always throw, because null is an instance of no class.
     */
    public static final JSON EmptyJSON = new JSON((Object) null);

    private final Object mValue;

    JSON(Object value) {
        mValue = value;
    }

    public JSON(Map<String, String> map) {
        // A null map becomes an empty object, so the result is {} rather than an error.
        this((Object) new JSONObject(map == null ? new HashMap<String, String>() : map));
    }

    /** The game's way to make a config from text. */
    public static JSON parse(String text) throws JSONException {
        // nextValue reads only the first value, so the text may be any JSON value, not just an
        // object. Bad text throws JSONException.
        return new JSON(new JSONTokener(text).nextValue());
    }

    public JSON get(String... keys) {
        Object value = mValue;
        for (String key : keys) {
            // Any non-object step ends the walk, e.g. get("units", "x") when units is an array
            // returns EmptyJSON. A key holding JSON null yields a wrapper of JSONObject.NULL, not
            // EmptyJSON. With no keys, the current value is wrapped again.
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            if (value == null) {
                return EmptyJSON;
            }
        }
        return new JSON(value);
    }

    public JSON[] getArrayElements() throws JSONException {
        JSONArray array = as(JSONArray.class);
        JSON[] elements = new JSON[array.length()];
        for (int i = 0; i < elements.length; ++i) {
            // Each element is wrapped as it is, nested arrays and objects included.
            elements[i] = new JSON(array.opt(i));
        }
        return elements;
    }

    public String getStringValue() throws JSONException {
        return as(String.class);
    }

    public boolean getBooleanValue() throws JSONException {
        return as(Boolean.class);
    }

    private <T> T as(Class<T> kind) throws JSONException {
        if (!kind.isInstance(mValue)) {
            throw new JSONException("Not a " + kind.getSimpleName() + ": " + mValue);
        }
        // Only exact kinds pass: a number is not a String, so getStringValue on 5 throws instead
        // of converting.
        return kind.cast(mValue);
    }

    /** The value as JSON text, a string as it is; "" for EmptyJSON. */
    @Override
    public String toString() {
        return mValue == null ? "" : mValue.toString();
    }
}
