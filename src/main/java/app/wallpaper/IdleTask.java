/*
 * A no-op Runnable; running it changes no state.
 */
package app.wallpaper;

// Returned while the download is still running; there is nothing to do yet.
public final class IdleTask implements Runnable {
    @Override
    public void run() {
    }
}
