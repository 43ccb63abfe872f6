// Stand-in implementation of the host's ActionParametersMap: submitted form values, each a String[].
package standin.host;

import com.atlassian.bamboo.collections.ActionParametersMap;
import java.util.HashMap;

public class HostActionParametersMap extends HashMap<String, Object> implements ActionParametersMap {
    /** Stores the single form value as new String[]{value}. */
    public Object put(String key, String value) {
        return super.put(key, new String[] {value});
    }

    @Override
    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
