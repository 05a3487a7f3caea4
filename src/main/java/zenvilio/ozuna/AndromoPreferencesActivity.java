/*
 * Fills the activity's whole content area with a single preferences fragment.
 */
package zenvilio.ozuna;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts AndromoPreferencesFragment, opened from the common options menu.
 */
public class AndromoPreferencesActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A saved state means the fragment is restored on recreation, so adding it again would
		// stack a copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
	}
}
