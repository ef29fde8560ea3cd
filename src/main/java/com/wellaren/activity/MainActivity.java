package com.wellaren.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumAccountFragment;

import org.json.JSONObject;

/**
 * The launcher: shows the account screen of the forum module in the settings.
 */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject module = ((ApplicationContext) getApplication()).settings.optJSONArray("modules").optJSONObject(0);
		setTitle(module.optString("title"));
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putLong("ARG_MODULE_ID", module.optLong("id"));
			Fragment fragment = new ForumAccountFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	/** Builds the options menu again, so that its rules read the account's new state. */
	public void refreshNavigation() {
		supportInvalidateOptionsMenu();
	}
}
