/*
 * Unity player activity that passes each activity result first to the billing helper, then to the
 * active Facebook session, then to Unity.
 */
package com.pritario.android;

import android.content.Intent;

import com.facebook.Session;
import com.pritario.android.iab.IABHandler;
import com.unity3d.player.UnityPlayerActivity;

public class UnityActivity extends UnityPlayerActivity
{
	public static IABHandler iab;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result that the billing helper claims stops here, so neither Facebook nor Unity sees
		// it; while iab is null this check is skipped.
		if(iab != null && iab.helper.handleActivityResult(requestCode, resultCode, data))
			return;
		if(Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
