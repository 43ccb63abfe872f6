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
import net.java.ao.Entity;
import net.java.ao.RawEntity;

/**
 * Keeps one row of properties per entity, ids counting from 1 per entity type. Like a database, each
 * get/find hands out new entity objects holding a copy of the row: proxies of the entity interface whose
 * getID() gives the id, getX()/isX() read property "X", setX(v) writes it, and save() writes the copy back.
 */
public class InMemoryActiveObjects implements ActiveObjects {
    private final Map<Class<?>, TreeMap<Integer, Map<String, Object>>> tables = new HashMap<>();

    /** params keys are bean property names such as "ServerName" (a lower-case first letter is accepted). */
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        TreeMap<Integer, Map<String, Object>> table = tables.computeIfAbsent(type, t -> new TreeMap<>());
        int id = table.isEmpty() ? 1 : table.lastKey() + 1;
        Map<String, Object> row = new HashMap<>();
        params.forEach((key, value) -> row.put(Character.toUpperCase(key.charAt(0)) + key.substring(1), value));
        table.put(id, row);
        return entity(type, id);
    }

    /** The entity with that id, or null. */
    @Override
    public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
        boolean exists = id instanceof Number && tables.getOrDefault(type, new TreeMap<>()).containsKey(((Number) id).intValue());
        return exists ? entity(type, ((Number) id).intValue()) : null;
    }

    /** All entities of the type, ordered by id. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return tables.getOrDefault(type, new TreeMap<>()).keySet().stream().map(id -> entity(type, id))
                .toArray(n -> (T[]) Array.newInstance(type, n));
    }

    private <T> T entity(Class<T> type, int id) {
        Map<String, Object> copy = new HashMap<>(tables.get(type).get(id));
        InvocationHandler handler = (proxy, method, args) -> invoke(type, id, copy, proxy, method, args);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private synchronized Object invoke(Class<?> type, int id, Map<String, Object> properties, Object proxy, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "getID": return id;
            case "save": tables.get(type).put(id, new HashMap<>(properties)); return null;
            case "hashCode": return type.getName().hashCode() * 31 + id;
            case "equals": return args[0] instanceof Entity other && other.getEntityType() == type && other.getID() == id;
            case "getEntityType": return type;
            case "toString": return type.getSimpleName() + "{ID=" + id + ", " + properties + "}";
            default:
        }
        if (name.startsWith("set") && args != null && args.length == 1) {
            properties.put(name.substring(3), args[0]);
            return null;
        }
        if (name.startsWith("get") || name.startsWith("is")) {
            Object value = properties.get(name.substring(name.startsWith("get") ? 3 : 2));
            // a missing value reads as null, or false for a boolean getter
            return value == null && method.getReturnType() == boolean.class ? Boolean.FALSE : value;
        }
        throw new UnsupportedOperationException(type.getSimpleName() + "." + name);
    }
}
