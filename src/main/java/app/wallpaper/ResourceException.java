/*
 * An IOException carrying the string resource id of the message to show.
 */
package app.wallpaper;

import java.io.IOException;

public final class ResourceException extends IOException {
    public final int messageRes;

    public ResourceException(int messageRes) {
        this.messageRes = messageRes;
    }
}
