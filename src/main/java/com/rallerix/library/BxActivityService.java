/*
 * Receives activity-recognition results on the IntentService worker thread and forwards the type
 * and confidence of the most probable detected activity to the shared BxManager's activity
 * tracker. It does nothing when the action differs, when no result is attached, or when no manager
 * or tracker exists yet.
 */
package com.rallerix.library;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class BxActivityService extends IntentService {
	private final String INTENT_ACTION_RECOGNITION_CHANGE = "recognition.updated.action";

	public BxActivityService() {
		super("BxActivityService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Log2.setThreadTag("Activity");

			if (INTENT_ACTION_RECOGNITION_CHANGE.equals(intent.getAction())) {
				if (ActivityRecognitionResult.hasResult(intent)) {
					ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
					if (result != null) {
						DetectedActivity mostProbableActivity = result.getMostProbableActivity();
						if (mostProbableActivity != null) {
							if (BxManager.getInstance() != null && BxManager.getInstance().getActivity() != null)
								BxManager.getInstance().getActivity().update(mostProbableActivity.getType(), mostProbableActivity.getConfidence());
						}
					}
				}
			}

			// The thread tag is cleared only on the normal path; an exception thrown above skips
			// this line.
			Log2.clearThreadTag();
		} catch (Throwable ex) {
			Log2.error(ex, false);
		}
	}
}
