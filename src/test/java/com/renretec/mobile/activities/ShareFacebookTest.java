/*
 * Checks that ShareFacebook's button posts to me/feed through AsyncFacebookRunner, which here logs
 * the request under its TAG from a background thread. No toast shows right after the click because
 * the answer comes off the main thread. waitFor keeps idling the main looper until the success
 * toast appears.
 */
package com.renretec.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.android.AsyncFacebookRunner;
import com.renretec.mobile.Fixtures;
import com.renretec.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareFacebookTest {

	@Test
	public void shareFacebookPostsTheMessageAndLinkToTheFeed() throws Exception {
		Intent intent = new Intent().putExtra("photoPath", Fixtures.photo(40, 30).getPath());
		ShareFacebook share = Robolectric.buildActivity(ShareFacebook.class, intent).setup().get();

		share.findViewById(R.id.shareFacebook).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		Fixtures.waitFor(() -> "Sorriso compartilhado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
		// The first log line under that tag is the request: method, path, then key=value for each
		// parameter.
		String request = ShadowLog.getLogsForTag(AsyncFacebookRunner.TAG).get(0).msg;
		assertTrue(request.startsWith("POST me/feed "));
		assertTrue(request.contains(" message=Veja como ficará seu sorriso perfeito"));
		assertTrue(request.contains(" link=http://site.example/"));
	}
}
