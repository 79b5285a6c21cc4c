package com.dm.host;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dm.llbx.activity.FindFragMent;

/**
 * The app's entrance: shows the discovery page with its top bar.
 */
public class EntranceActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			FindFragMent fragment = new FindFragMent();
			Bundle bundle = new Bundle();
			bundle.putInt("type", 1);
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
	}

	/** Leaves the page: pops the fragment back stack, or finishes when it is empty. */
	public void backFragment() {
		onBackPressed();
	}
}
