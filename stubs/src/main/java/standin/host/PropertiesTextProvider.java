// Stand-in implementation of the host's TextProvider and I18nBean: texts from a .properties i18n file.
package standin.host;

import com.atlassian.bamboo.utils.i18n.I18nBean;
import com.atlassian.struts.TextProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class PropertiesTextProvider implements TextProvider, I18nBean {
    private final Properties texts = new Properties();

    /** Reads a classpath resource, e.g. "i18n/plugin.properties". */
    public PropertiesTextProvider(String resourceName) {
        InputStream in = PropertiesTextProvider.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) {
            throw new IllegalArgumentException("i18n resource not found on the classpath: " + resourceName);
        }
        load(in, resourceName);
    }

    private void load(InputStream in, String name) {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            texts.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + name, e);
        }
    }

    /** The text of the key, or the key itself when missing. */
    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    /** The text of the key formatted with MessageFormat, or the key itself when missing. */
    @Override
    public String getText(String key, Object[] args) {
        String text = texts.getProperty(key);
        if (text == null) {
            return key;
        }
        return MessageFormat.format(text, args == null ? new Object[0] : args);
    }
}
