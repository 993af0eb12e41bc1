package unnamed;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 把JSON应答的字段填到同名的对象字段上（含父类字段，嵌套对象按字段类型解析）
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
		java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		T bean = constructor.newInstance();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!json.has(field.getName()) || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				Object value = json.get(field.getName());
				if (value instanceof JSONObject && field.getType() != String.class) {
					field.set(bean, fill((JSONObject) value, field.getType()));
				} else if (field.getType() == String.class) {
					field.set(bean, value.toString());
				} else if (field.getType() == int.class) {
					field.setInt(bean, json.getInt(field.getName()));
				} else if (field.getType() == boolean.class) {
					field.setBoolean(bean, json.getBoolean(field.getName()));
				}
			}
		}
		return bean;
	}
}
