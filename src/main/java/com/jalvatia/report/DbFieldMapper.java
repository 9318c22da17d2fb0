package com.jalvatia.report;

import android.text.TextUtils;

import java.lang.reflect.Field;

public class DbFieldMapper extends AnnotatedFieldMapper<DbColumn> {

    @Override
    protected String resolveColumnName(DbColumn t, Field f) {
        String key = t.name();
        if (TextUtils.isEmpty(key)) {
            key = f.getName();
        }
        return key;
    }

    @Override
    protected boolean shouldSkip(DbColumn t) {
        return t.primaryKey();
    }
}
