/*
 * A boolean check that may fail with IOException, leaving callers to handle it.
 */
package app.wallpaper;

import java.io.IOException;

public interface ThrowingCheck {
    boolean check() throws IOException;
}
