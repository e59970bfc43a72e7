package org.brilatia.ocl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The generator's messages, from the bundle org.brilatia.ocl.messages.
 */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("org.brilatia.ocl.messages");

    private Messages() {
    }

    /**
     * @return the message of the given key with its placeholders replaced by
     *         the given arguments
     */
    public static String getString(String key, Object... args) {
        // MessageFormat treats single quotes as quoting, so a literal quote in a message needs
        // two.
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
