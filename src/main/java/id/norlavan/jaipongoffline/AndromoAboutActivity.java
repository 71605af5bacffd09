package id.norlavan.jaipongoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	
	/**
	 * Set in onCreate, and stays null when the layout has no view with the toolbar id, which is
	 * logged as an error.
	 */
	protected Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		
		// Set up toolbar
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}
		
		// Set up action bar
		ActionBar actionBar = this.getSupportActionBar();
		// getSupportActionBar may return null, for example when no toolbar was installed; the
		// title and up arrow are then skipped.
		if (actionBar != null) {
			actionBar.hide();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The app name is passed as the argument of the about title format string.
			actionBar.setTitle(this.getString(R.string.about_dialog_title, this.getString(R.string.app_name)));
		}

		// Set up version text.
		TextView version = (TextView)findViewById(R.id.app_version);
		if (version != null) {
			// The version name goes into a format string that is parsed as HTML, so markup in the
			// resource is rendered.
			version.setText(Html.fromHtml(this.getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
		}

		TextView developer = (TextView)findViewById(R.id.app_developer);
		if (developer != null) {
			// Html.fromHtml turns the b tags around the fixed developer name into bold styling,
			// and the view is made visible in case the layout hides it.
			developer.setText(Html.fromHtml(this.getString(R.string.about_dialog_developed_by, "<b>Android Developer</b>")));
			developer.setVisibility(View.VISIBLE);
		}

		TextView build = (TextView)findViewById(R.id.build_version);
		if (build != null) {
			build.setText(this.getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		TextView copyright = (TextView)findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(this.getString(R.string.about_dialog_copyright, "2019"));
		}

		// Show analytics notice if analytics are enabled.
		View analyticsNotice = this.findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			// Visibility follows AnalyticsHelper at creation time only, because onResume does not
			// check it again.
			analyticsNotice.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
		}

		View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null) {
			aboutSeparator.setVisibility(View.VISIBLE);
		}

		// GONE removes these views and also frees their layout space, while the separator above is
		// forced visible.
		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}

		View andromoLogo = this.findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}
		
		View andromoBanner = this.findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}
		
		TextView customText = (TextView)findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle back button of toolbar
		if (item.getItemId() == android.R.id.home) {
			// finish closes this screen, but the item is still passed to the superclass, and its
			// result is returned.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
