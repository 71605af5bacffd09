/*
 * Application subclass that installs MultiDex as soon as the base context is attached, then in
 * onCreate stores the application context and resources in static fields and initialises AdHelper.
 */
package id.norlavan.jaipongoffline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
	
	private static Context context;
	private static Resources resources;

	public static Context getContext() {
		return context;
	}
	
	static void setAnalyticsEnabled(boolean analyticsEnabled) {
		if (analyticsEnabled) {
			AnalyticsHelper.enable();
		} else {
			// Disabling passes the stored context, which is null until onCreate has run.
			AnalyticsHelper.disable(context);
		}
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = this.getResources();
		context = this.getApplicationContext();
		
		AdHelper.init(this);

	}
	
}
