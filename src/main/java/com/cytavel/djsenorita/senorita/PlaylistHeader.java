/*
 * Holds the header strings a playlist carries and treats them as one group by reflecting over this
 * class's own non-static fields. A field added here therefore joins all three operations with no
 * other change. copyHeader copies every field from another header. putHeader writes each non-null
 * field to JSON under its field name. readHeader sets each field from JSON, or to null where the
 * key is absent.
 */
package com.cytavel.djsenorita.senorita;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The header texts of a playlist and its builder. Each playlist manager copies four of them
 * from the source playlist into the builder when it expands.
 */
abstract class PlaylistHeader {
    public String date, baseUrl, description, totalTime;
    public String directory, fileType, sourceFile, sortOrder;
    public String coverArt, author, genre;
    public String type, version, source, extra;
    public String title, album, artist;

    /**
     * Uses getDeclaredFields of PlaylistHeader itself, so fields declared in subclasses are never
     * included; static fields are skipped.
     */
    private static List<Field> fields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : PlaylistHeader.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    final void copyHeader(PlaylistHeader from) {
        try {
            for (Field field : fields()) {
                field.set(this, field.get(from));
            }
        } catch (IllegalAccessException e) {
            // The fields are public, so access is not refused. Wrapping the checked exception
            // keeps the callers free of it.
            throw new IllegalStateException(e);
        }
    }

    final void putHeader(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                // putOpt skips null values, so an unset field leaves no key in the JSON.
                json.putOpt(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    final void readHeader(JSONObject json) {
        try {
            for (Field field : fields()) {
                field.set(this, json.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
