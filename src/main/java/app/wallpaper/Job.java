/*
 * A unit of background work that may throw; LicenseResultTask turns the message of any exception
 * into a toast.
 */
package app.wallpaper;

public interface Job {
    void run() throws Exception;
}
