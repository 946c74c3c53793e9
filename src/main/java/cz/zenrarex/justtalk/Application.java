/*
 * Application subclass whose startup only calls the default implementation.
 */
package cz.zenrarex.justtalk;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
