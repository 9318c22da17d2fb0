/*
 * Writes each value under the same key into both a JSONObject and a ContentValues, skipping either
 * one that is null. A JSON error drops the value from the JSON side only, and the ContentValues
 * write still happens.
 */
package com.jalvatia.report;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

class ValueSink {
    
    final AnnotatedFieldMapper binder;
    JSONObject json;
    ContentValues values;

   
    public ValueSink(AnnotatedFieldMapper binder,JSONObject json, ContentValues values) {
        super();
        this.binder = binder;
        this.json = json;
        this.values = values;
    }

    public void putDouble(String key, double value) {
        try {
            if (json != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {

        }

        if (values != null) {
            values.put(key, value);
        }
    }

    /**
     * AnnotatedFieldMapper sends int and Integer fields through here too, so they are stored as
     * longs.
     */
    public void putLong(String key, long value) {
        try {
            if (json != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {

        }

        if (values != null) {
            values.put(key, value);
        }
    }

    public void putString(String key, String value) {
        try {
            if (json != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {

        }

        if (values != null) {
            values.put(key, value);
        }
    }

    /**
     * The short widens to int on the JSON side.
     */
    public void putShort(String key, short value) {
        try {
            if (json != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {

        }

        if (values != null) {
            values.put(key, value);
        }
    }
}
