package zenvilio.ozuna;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	// must be 1st!

		// setStatusBarColor exists only from API 21, and the window paints that color only when
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimaryDark));
		}

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A missing toolbar only logs an error; the action bar setup below is then skipped
		// whenever getSupportActionBar returns null.
		if (toolbar != null)
			setSupportActionBar(toolbar);
		else
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			// The about_dialog_title format string is filled with app_name to make the title.
			ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView txtVersion = (TextView) findViewById(R.id.app_version);
		// The version string is passed through Html.fromHtml so that markup in the format resource
		// renders instead of showing as tags.
		if (txtVersion != null)
			txtVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));

		TextView txtDeveloper = (TextView) findViewById(R.id.app_developer);
		if (txtDeveloper != null)
		{
			txtDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Demo Apps</b>")));
			txtDeveloper.setVisibility(View.VISIBLE);
		}

		TextView txtBuild = (TextView) findViewById(R.id.build_version);
		if (txtBuild != null)
			txtBuild.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));

		TextView txtCopyright = (TextView) findViewById(R.id.copyright);
		if (txtCopyright != null)
			txtCopyright.setText(getString(R.string.about_dialog_copyright, "2019"));

		View txtAnalytics = findViewById(R.id.analytics_notice);
		if (txtAnalytics != null)
			txtAnalytics.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);

		View split = findViewById(R.id.about_separator);
		if (split != null)
			split.setVisibility(View.VISIBLE);

		View about = findViewById(R.id.about_andromo);
		if (about != null)
			about.setVisibility(View.GONE);

		View logoAndromo = findViewById(R.id.andromo_logo);
		if (logoAndromo != null)
			logoAndromo.setVisibility(View.GONE);

		View bannerAndromo = findViewById(R.id.andromo_banner);
		if (bannerAndromo != null)
			bannerAndromo.setVisibility(View.GONE);

		TextView txtCustom = (TextView) findViewById(R.id.custom_text);
		if (txtCustom != null)
		{
			txtCustom.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Home is the up arrow enabled in onCreate; finish returns to the previous screen, and the
		// event still falls through to super.
		if (id == android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
