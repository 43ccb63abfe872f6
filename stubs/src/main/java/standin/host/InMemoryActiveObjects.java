// Stand-in implementation of the host's ActiveObjects: in-memory entities as java.lang.reflect.Proxy objects.
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import net.java.ao.RawEntity;

/**
 * Ids count from 1 per entity type. Entities are proxies of their interface: getID() gives the int id, getX()/isX() read property "X",
 * setX(v) writes it, save() does nothing (changes are live), equals/hashCode go by type and id.
 */
public class InMemoryActiveObjects implements ActiveObjects {
    private final Map<Class<?>, TreeMap<Integer, Object>> tables = new HashMap<>();

    /** params keys are bean property names such as "ServerName" (a lower-case first letter is accepted). */
    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        TreeMap<Integer, Object> table = tables.computeIfAbsent(type, t -> new TreeMap<>());
        int id = table.isEmpty() ? 1 : table.lastKey() + 1;
        Handler handler = new Handler(type, id);
        if (params != null) {
            params.forEach((key, value) -> handler.properties.put(propertyName(key), value));
        }
        Object entity = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
        table.put(id, entity);
        return type.cast(entity);
    }

    /** The entity with that id, or null. */
    @Override
    public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
        TreeMap<Integer, Object> table = tables.get(type);
        if (table == null || !(id instanceof Number)) {
            return null;
        }
        return type.cast(table.get(((Number) id).intValue()));
    }

    /** All entities of the type, ordered by id. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        TreeMap<Integer, Object> table = tables.getOrDefault(type, new TreeMap<>());
        return table.values().toArray((T[]) Array.newInstance(type, table.size()));
    }

    private static String propertyName(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static final class Handler implements InvocationHandler {
        final Class<?> type;
        final int id;
        final Map<String, Object> properties = new HashMap<>();

        Handler(Class<?> type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int argCount = args == null ? 0 : args.length;
            if (name.equals("equals") && argCount == 1) {
                Object other = args[0];
                if (other == null || !Proxy.isProxyClass(other.getClass())) {
                    return false;
                }
                InvocationHandler h = Proxy.getInvocationHandler(other);
                return h instanceof Handler && ((Handler) h).type == type && ((Handler) h).id == id;
            }
            if (name.equals("hashCode") && argCount == 0) {
                return type.getName().hashCode() * 31 + id;
            }
            if (name.equals("toString") && argCount == 0) {
                return type.getSimpleName() + "{ID=" + id + ", " + properties + "}";
            }
            if (name.equals("getID") && argCount == 0) {
                return id;
            }
            if (name.equals("getEntityType") && argCount == 0) {
                return type;
            }
            if (name.equals("save") || name.equals("init") || name.equals("getEntityManager")
                    || name.equals("addPropertyChangeListener") || name.equals("removePropertyChangeListener")) {
                return null;
            }
            if (name.startsWith("get") && name.length() > 3 && argCount == 0) {
                return read(name.substring(3), method.getReturnType());
            }
            if (name.startsWith("is") && name.length() > 2 && argCount == 0) {
                return read(name.substring(2), method.getReturnType());
            }
            if (name.startsWith("set") && name.length() > 3 && argCount == 1) {
                properties.put(name.substring(3), args[0]);
                return null;
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + name);
        }

        /** A missing value reads as null, or as false/0 for a primitive return type. */
        private Object read(String property, Class<?> returnType) {
            Object value = properties.get(property);
            if (value != null || !returnType.isPrimitive()) {
                return value;
            }
            if (returnType == boolean.class) {
                return false;
            }
            if (returnType == char.class) {
                return '\0';
            }
            if (returnType == long.class) {
                return 0L;
            }
            if (returnType == double.class) {
                return 0.0d;
            }
            if (returnType == float.class) {
                return 0.0f;
            }
            if (returnType == short.class) {
                return (short) 0;
            }
            if (returnType == byte.class) {
                return (byte) 0;
            }
            return 0;
        }
    }
}
