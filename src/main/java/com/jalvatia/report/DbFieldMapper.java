/*
 * Maps DbColumn fields, using the annotation's name when one is given and the field name
 * otherwise, and leaves primary-key fields out of written values.
 */
package com.jalvatia.report;

import android.text.TextUtils;

import java.lang.reflect.Field;

public class DbFieldMapper extends AnnotatedFieldMapper<DbColumn> {

    @Override
    protected String resolveColumnName(DbColumn column, Field field) {
        String key = column.name();
        if (TextUtils.isEmpty(key)) {
            key = field.getName();
        }
        return key;
    }

    @Override
    protected boolean shouldSkip(DbColumn column) {
        return column.primaryKey();
    }
}
