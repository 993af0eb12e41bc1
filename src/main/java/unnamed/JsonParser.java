/*
 * Singleton that builds a bean by reflection. It creates the bean with newInstance, then walks
 * each class up the superclass chain and sets every declared field whose name is a key in the
 * JSON. A nested JSON object recurses with the field's declared type, and any other value is
 * stored as a string.
 */
package unnamed;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 把JSON应答的字段填到同名的字符串字段上（含父类字段，嵌套对象按字段类型解析）
 */
public class JsonParser {
	private static JsonParser instance;

	public static synchronized JsonParser getInstance() {
		if (instance == null) {
			instance = new JsonParser();
		}
		return instance;
	}

	public <T> T parse(String json, Class<T> type) throws Exception {
		return fill(new JSONObject(json), type);
	}

	private <T> T fill(JSONObject json, Class<T> type) throws Exception {
		// The type needs an accessible constructor with no arguments; for example, non-static
		// inner classes fail here.
		T bean = type.newInstance();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!json.has(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				Object value = json.get(field.getName());
				if (value instanceof JSONObject) {
					field.set(bean, fill((JSONObject) value, field.getType()));
				} else {
					// Numbers, booleans, arrays and JSONObject.NULL are all stored through
					// toString: 5 becomes "5" and null becomes "null". A non-String field makes
					// set throw.
					field.set(bean, value.toString());
				}
			}
		}
		return bean;
	}
}
