/*
 * Stand-in for the maker's upm.commons library, which no registry serves: only the members
 * that this project calls.
 */
package upm.commons.jdbc;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Transient;

/**
 * Maps the current row into a new instance: each @Column field is set from the column of that
 * name. @Transient fields and columns the row lacks are skipped, and SQL NULL leaves a primitive
 * at its default.
 */
public final class ResultSetMapper {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ResultSetMapper() {
    }

    public static <T> T mapRow(ResultSet rs, Class<T> type) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Set<String> columns = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.add(meta.getColumnLabel(i).toLowerCase());
        }
        try {
            T result = type.getDeclaredConstructor().newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column == null || field.isAnnotationPresent(Transient.class)
                            || Modifier.isStatic(field.getModifiers())
                            || !columns.contains(column.name().toLowerCase())) {
                        continue;
                    }
                    Object value = convert(rs.getObject(column.name()), field);
                    if (value == null && field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(result, value);
                }
            }
            return result;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Cannot map row to " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Field field) throws Exception {
        if (value == null) {
            return null;
        }
        Class<?> type = field.getType();
        JavaType javaType = MAPPER.getTypeFactory().constructType(field.getGenericType());
        if (value instanceof Array array) {
            value = Arrays.asList((Object[]) array.getArray());
        }
        if (value instanceof Number number) {
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == boolean.class || type == Boolean.class) {
                return number.intValue() != 0;
            } else if (type == String.class) {
                return number.toString();
            }
        }
        if (value instanceof List || value instanceof Boolean) {
            return MAPPER.convertValue(value, javaType);
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        // json and jsonb values arrive as text objects: read them as JSON into the field's type.
        return MAPPER.readValue(value.toString(), javaType);
    }
}
