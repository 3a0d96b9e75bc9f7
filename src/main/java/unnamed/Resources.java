/*
 * Opens a classpath resource as a stream; null when it is absent.
 */
package unnamed;

import java.io.InputStream;

final class Resources {
    static InputStream openStream(String path) {
        return Resources.class.getResourceAsStream(path);
    }
}
