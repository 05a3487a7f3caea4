package zenvilio.ozuna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up its
 * toolbar, loads its ad and adds the common options (About, preferences).
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	/**
	 * Parent navigation: a screen can go up when the parent classes it names all exist.
	 */
	public static class ActivityHelper
	{
		boolean canReachParent(Activity activity, String theme)
		{
			if (!(activity instanceof AndromoActivity))
				return false;
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0)
				return false;
			try
			{
				for (String parent : parents)
					Class.forName(parent);
				return true;
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
	}

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/**
	 * The toolbar's colours are known: background and foreground, -1 for none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	/**
	 * The screen is shown and may load its ad now.
	 */
	public void onDelayedAdLoad()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The screen has laid out its views: it gets the toolbar's colours now.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/**
	 * Adds the common options after the screen's own; with showAboutOnly the preferences are left out.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAboutOnly)
	{
		if (!showAboutOnly)
			menu.add(Menu.NONE, R.id.menu_preferences, Menu.CATEGORY_SECONDARY, R.string.menu_preferences);
		menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_about)
			startActivity(new Intent(this, AndromoAboutActivity.class));
		else if (item.getItemId() == R.id.menu_preferences)
			startActivity(new Intent(this, AndromoPreferencesActivity.class));
		else if (item.getItemId() == android.R.id.home)
			finish();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
