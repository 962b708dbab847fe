/*
 * Stand-in for the host server's RB: reads a message from the properties resource
 * beside the class that asks (its package's messages.properties) and fills in the arguments.
 */
package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public final class RB {

    private RB() {
    }

    public static String getString(Class<?> owner, String key, Object... args) {
        Properties messages = new Properties();
        try (InputStream in = owner.getResourceAsStream("messages.properties")) {
            if (in != null) messages.load(in);
        } catch (IOException e) {
            return key;
        }
        String text = messages.getProperty(key);
        return text == null ? key : MessageFormat.format(text, args);
    }
}
