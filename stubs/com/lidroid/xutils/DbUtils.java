/*
 * 代替 xUtils 2.x 的 DbUtils（本项目的 xUtils 替代实现，只有 app 调用的成员）：
 * 一个小的反射映射，把 bean 的字段存进以 bean 类名命名的 SQLite 表，字段名即列名，
 * 名为 id 的 int 字段是自增主键。表在第一次用到时建立。
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private final SQLiteOpenHelper helper;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();
	private boolean allowTransaction;

	private DbUtils(Context context, String dbName, int dbVersion, final DbUpgradeListener listener) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, dbVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				if (listener != null) {
					listener.onUpgrade(DbUtils.this, oldVersion, newVersion);
				}
			}
		};
	}

	public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
		return new DbUtils(context, dbName, dbVersion, listener);
	}

	/** 写操作是否各自放在一个事务里 */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		try {
			SQLiteDatabase db = table(selector.getEntityType());
			List<T> list = new ArrayList<T>();
			Cursor cursor = db.rawQuery(selector.toSql(tableName(selector.getEntityType())), selector.getArgs());
			try {
				while (cursor.moveToNext()) {
					list.add((T) toEntity(selector.getEntityType(), cursor));
				}
			} finally {
				cursor.close();
			}
			return list;
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	/** 插入一行；自增 id 写回对象 */
	public synchronized void save(Object entity) throws DbException {
		SQLiteDatabase db = begin(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field field : columns(entity.getClass())) {
				if (!isAutoId(field, entity)) {
					put(values, quote(field.getName()), field.get(entity)); // 列名加引号：ChapterBean 有 order 列
				}
			}
			long rowId = db.insertOrThrow(quote(tableName(entity.getClass())), null, values);
			Field id = idField(entity.getClass());
			if (id != null && isAutoId(id, entity)) {
				id.setInt(entity, (int) rowId);
			}
			end(db, true);
		} catch (Exception e) {
			end(db, false);
			throw new DbException(e);
		}
	}

	/** 按 id 更新给出的列（不给列名则更新全部列） */
	public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
		SQLiteDatabase db = begin(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field field : columns(entity.getClass())) {
				String name = field.getName();
				boolean wanted = updateColumnNames.length == 0 && !field.equals(idField(entity.getClass()));
				for (String column : updateColumnNames) {
					wanted |= column.equals(name);
				}
				if (wanted) {
					put(values, quote(name), field.get(entity));
				}
			}
			db.update(quote(tableName(entity.getClass())), values, "\"id\" = ?",
					new String[] { String.valueOf(idField(entity.getClass()).get(entity)) });
			end(db, true);
		} catch (Exception e) {
			end(db, false);
			throw new DbException(e);
		}
	}

	public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		SQLiteDatabase db = begin(entityType);
		try {
			db.delete(quote(tableName(entityType)), whereBuilder.toSql(), whereBuilder.getArgs());
			end(db, true);
		} catch (RuntimeException e) {
			end(db, false);
			throw new DbException(e);
		}
	}

	/** 按 id 删除列表里的每个对象 */
	public synchronized void deleteAll(List<?> entities) throws DbException {
		if (entities.isEmpty()) {
			return;
		}
		Class<?> type = entities.get(0).getClass();
		SQLiteDatabase db = begin(type);
		try {
			for (Object entity : entities) {
				db.delete(quote(tableName(type)), "\"id\" = ?",
						new String[] { String.valueOf(idField(type).get(entity)) });
			}
			end(db, true);
		} catch (Exception e) {
			end(db, false);
			throw new DbException(e);
		}
	}

	private SQLiteDatabase begin(Class<?> entityType) throws DbException {
		SQLiteDatabase db;
		try {
			db = table(entityType);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
		if (allowTransaction) {
			db.beginTransaction();
		}
		return db;
	}

	private void end(SQLiteDatabase db, boolean success) {
		if (allowTransaction) {
			if (success) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}
	}

	/** 打开数据库，没有表时建表 */
	private SQLiteDatabase table(Class<?> entityType) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (!createdTables.contains(entityType)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName(entityType))).append(" (");
			List<Field> fields = columns(entityType);
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				sql.append(i > 0 ? ", " : "").append(quote(field.getName())).append(' ').append(columnType(field.getType()));
				if (field.equals(idField(entityType))) {
					sql.append(" PRIMARY KEY AUTOINCREMENT");
				}
			}
			db.execSQL(sql.append(')').toString());
			createdTables.add(entityType);
		}
		return db;
	}

	private static String tableName(Class<?> entityType) {
		return entityType.getSimpleName();
	}

	private static String quote(String name) {
		return '"' + name + '"';
	}

	private static List<Field> columns(Class<?> entityType) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static Field idField(Class<?> entityType) {
		for (Field field : columns(entityType)) {
			if (field.getName().equals("id") && (field.getType() == int.class || field.getType() == long.class)) {
				return field;
			}
		}
		return null;
	}

	private static boolean isAutoId(Field field, Object entity) throws IllegalAccessException {
		return field.getName().equals("id") && ((Number) field.get(entity)).longValue() == 0;
	}

	private static String columnType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private static void put(ContentValues values, String name, Object value) {
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof Boolean) {
			values.put(name, (Boolean) value ? 1 : 0);
		} else if (value instanceof Double || value instanceof Float) {
			values.put(name, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			values.put(name, ((Number) value).longValue());
		} else {
			values.put(name, value.toString());
		}
	}

	private static Object toEntity(Class<?> entityType, Cursor cursor) {
		try {
			java.lang.reflect.Constructor<?> constructor = entityType.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object entity = constructor.newInstance();
			for (Field field : columns(entityType)) {
				int index = cursor.getColumnIndex(field.getName());
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class<?> type = field.getType();
				if (type == int.class || type == Integer.class) {
					field.set(entity, cursor.getInt(index));
				} else if (type == long.class || type == Long.class) {
					field.set(entity, cursor.getLong(index));
				} else if (type == short.class) {
					field.set(entity, cursor.getShort(index));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(entity, cursor.getInt(index) != 0);
				} else if (type == float.class || type == Float.class) {
					field.set(entity, cursor.getFloat(index));
				} else if (type == double.class || type == Double.class) {
					field.set(entity, cursor.getDouble(index));
				} else {
					field.set(entity, cursor.getString(index));
				}
			}
			return entity;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + entityType.getName(), e);
		}
	}
}
