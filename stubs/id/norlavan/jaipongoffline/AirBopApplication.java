package id.norlavan.jaipongoffline;

import android.app.Application;

/**
 * Stands in for the push-messaging SDK's Application base class. The app has no push messages,
 * so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
