/*
 * Puts a StatisticsFragment in the screen's content view and passes it the intent's extras
 * unchanged as its arguments, so ARG_MODULE_ID reaches the fragment.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.fragment.forum.StatisticsFragment;

/**
 * Shows the statistics of the forum module whose ARG_MODULE_ID the intent holds.
 */
public class ForumStatisticsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the earlier fragment, so a new one is added
		// only on first creation.
		if (savedInstanceState == null) {
			Fragment fragment = new StatisticsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
