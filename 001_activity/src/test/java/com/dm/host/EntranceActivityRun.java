package com.dm.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches EntranceActivity as the host does, waits for the ad server's answer and
 * prints the text of each shown TextView in screen order.
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceActivityRun {

	@Test
	public void run() throws Exception {
		EntranceActivity activity = Robolectric.setupActivity(EntranceActivity.class);
		ViewGroup main = (ViewGroup) activity.findViewById(activity.getResources()
				.getIdentifier("dm_findcenter_lin_main", "id", activity.getPackageName()));
		// The four category blocks are added once the answer has arrived; images load after it.
		for (int i = 0; i < 100 && main.getChildCount() < 4; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()
				&& ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
