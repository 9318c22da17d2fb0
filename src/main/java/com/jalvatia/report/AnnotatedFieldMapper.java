/*
 * Copies values between plain objects and storage by reflection. A field takes part only if it
 * carries the annotation type given as the subclass's type argument, and resolveColumnName picks
 * the column or key it maps to. buildValues walks an object's fields into a ValueSink, which feeds
 * both toJson and toContentValues. fromCursor walks a bean's fields the other way and fills them
 * from the cursor's current row. Only String, int, long, double and short fields and their boxed
 * forms are handled; fields of other types are passed over.
 */
package com.jalvatia.report;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONObject;

public abstract class AnnotatedFieldMapper<T extends Annotation> {

    /**
     * Reads the annotation class from the generic superclass. This works only when the runtime
     * class extends AnnotatedFieldMapper directly with a concrete type argument. For DbFieldMapper
     * it yields DbColumn.class, while a further subclass would make the ParameterizedType cast
     * fail.
     */
    private Class<T> getAnnotationClass() {
        ParameterizedType superclass = (ParameterizedType) getClass().getGenericSuperclass();
        Type[] actualTypeArguments = superclass.getActualTypeArguments();
        return (Class<T>) actualTypeArguments[0];
    }

    protected abstract String resolveColumnName(T annotation, Field field);
    
    protected abstract boolean shouldSkip(T annotation);

    /**
     * Each column getter looks up the index by name and reads that column of the cursor's current
     * row. getColumnIndex gives -1 for an unknown name, and readField catches whatever the cursor
     * then throws.
     */
    protected final String getStringColumn(Cursor query, String column) {
        int index = query.getColumnIndex(column);

        return query.getString(index);
    }

    protected final short getShortColumn(Cursor query, String column) {
        int index = query.getColumnIndex(column);

        return query.getShort(index);
    }

    protected final long getLongColumn(Cursor query, String column) {
        int index = query.getColumnIndex(column);

        return query.getLong(index);
    }

    protected final int getIntColumn(Cursor query, String column) {
        int index = query.getColumnIndex(column);

        return query.getInt(index);
    }

    protected final double getDoubleColumn(Cursor query, String column) {
        int index = query.getColumnIndex(column);

        return query.getDouble(index);
    }

    public JSONObject toJson(Object object) {
        ValueSink valueSink = buildValues(object);
        return valueSink.json;
    }

    /**
     * The cursor must already sit on the row to read. Only fields declared by the bean's own class
     * are visited, not inherited ones.
     */
    public void fromCursor(Cursor cursor, Object bean) {
        Class<?> cls = bean.getClass();

        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            readField(cursor, bean, field, getAnnotationClass());
        }
    }

    /**
     * Unlike putField, this does not consult shouldSkip, so a primary-key field is filled from the
     * cursor too. A failure on one field is logged and fromCursor moves on to the next field;
     * fields of unhandled types are left untouched.
     */
    protected void readField(Cursor cursor, Object bean, Field field, Class<T> annotationClass) {
        field.setAccessible(true);
        Class<?> type = field.getType();
        T annotation = field.getAnnotation(annotationClass);

        if (annotation != null) {
            try {
                String columnName = resolveColumnName(annotation, field);
                if (type == String.class) {
                    field.set(bean, getStringColumn(cursor, columnName));
                } else if (type == int.class || type == Integer.class) {
                    field.set(bean, getIntColumn(cursor, columnName));
                } else if (type == long.class || type == Long.class) {
                    field.set(bean, getLongColumn(cursor, columnName));
                } else if (type == double.class || type == Double.class) {
                    field.set(bean, getDoubleColumn(cursor, columnName));
                } else if (type == short.class || type == Short.class) {
                    field.set(bean, getShortColumn(cursor, columnName));
                }
            } catch (Exception e) {
                android.util.Log.e("AnnotationParse", e.getMessage(), e);
            }
        }
    }

    public ContentValues toContentValues(Object object) {
        ValueSink valueSink = buildValues(object);
        return valueSink.values;
    }

    /**
     * A null object yields an empty sink rather than null, so toJson and toContentValues return an
     * empty JSONObject and ContentValues. For a ReportData under DbFieldMapper, the keys come out
     * as url, reportJsonData, type, createTime and status. id is left out because it is marked as
     * a primary key, and the static constants carry no annotation.
     */
    private ValueSink buildValues(final Object object) {
        ValueSink valueSink = new ValueSink(this, new JSONObject(), new ContentValues());
        if (object == null) {
            return valueSink;
        }
        Class<?> cls = object.getClass();

        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            putField(object, field, valueSink, getAnnotationClass());
        }
        return valueSink;
    }

    private void putField(final Object object, Field field, ValueSink valueSink, Class<T> annotationClass) {
        field.setAccessible(true);
        Class<?> type = field.getType();
        T annotation = field.getAnnotation(annotationClass);
        // Fields without the annotation, and those the subclass chooses to skip, contribute
        // nothing.
        if (annotation == null || shouldSkip(annotation)) {
            return;
        }
        try {
            String key = resolveColumnName(annotation, field);

            if (type == String.class) {
                String value = (String) field.get(object);
                valueSink.putString(key, value);
            } else if (type == int.class) {
                valueSink.putLong(key, field.getInt(object));
            } else if (type == Integer.class) {
                // Boxed fields holding null are left out of both outputs, while a null String is
                // still passed to putString.
                Integer value = (Integer) field.get(object);
                if (value != null) {
                    valueSink.putLong(key, value);
                }
            } else if (type == long.class) {
                valueSink.putLong(key, field.getLong(object));
            } else if (type == Long.class) {
                Long value = (Long) field.get(object);
                if (value != null) {
                    valueSink.putLong(key, value);
                }
            } else if (type == double.class) {
                valueSink.putDouble(key, field.getDouble(object));
            } else if (type == Double.class) {
                Double value = (Double) field.get(object);
                if (value != null) {
                    valueSink.putDouble(key, value);
                }
            } else if (type == short.class) {
                valueSink.putShort(key, field.getShort(object));
            } else if (type == Short.class) {
                Short value = (Short) field.get(object);
                if (value != null) {
                    valueSink.putShort(key, value);
                }
            }
        } catch (Exception e) {}
    }
}
