/*
 * Subscribes to Play Services activity-recognition transitions and records the most recently
 * detected activity. registerUpdates builds one static request on first use and registers a
 * broadcast PendingIntent aimed at this receiver. unregisterUpdates removes the updates through
 * that same stored PendingIntent, so it only has an effect after a registration in the same
 * process. Incoming broadcasts are handled on a pool thread, and the last event's activity type is
 * passed to DeviceStateMonitor.
 */
package com.calnevia.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityTransitionReceiver extends BroadcastReceiver
{
	private static String tag = "com.calnevia.internal.a";
	/**
	 * Built once by buildRequest and reused for every later registration.
	 */
	private static ActivityTransitionRequest transitionRequest;
	/**
	 * Set by each registration and cleared only after a successful deregistration;
	 * unregisterUpdates uses it as the handle to remove.
	 */
	private static PendingIntent pendingIntent;

	/**
	 * Delegates straight to registerUpdates with no extra behaviour.
	 */
	public static void requestUpdates(Context context)
	{
		registerUpdates(context);
	}

	/**
	 * Registers for activity transitions updates
	 *
	 * @param context application context
	 */
	public static void registerUpdates(Context context)
	{
		if (transitionRequest == null)
		{
			buildRequest();
		}

		int requestCode = 4837287;
		// The fixed request code and an explicit intent to this receiver make repeated calls
		// resolve to the same PendingIntent, which FLAG_UPDATE_CURRENT updates rather than
		// duplicating.
		pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, ActivityTransitionReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// Registration is asynchronous and the listeners only log, so callers get no result or
		// error back.
		Task<Void> task = ActivityRecognition.getClient(context).requestActivityTransitionUpdates(transitionRequest, pendingIntent);
		task.addOnSuccessListener(new OnSuccessListener<Void>()
		{
			@Override
			public void onSuccess(Void aVoid)
			{
				Logger.debug(tag, "Successfully registered to activity transitions updates");

			}
		});

		task.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(@NonNull Exception e)
			{
				Logger.error(tag, "Failed to register to activity transition updates", e);
			}
		});
	}

	/**
	 * Deregisters for activity transition updates
	 *
	 * @param context application context
	 */
	public static void unregisterUpdates(Context context)
	{
		// Null means no registration has happened in this process or an earlier removal already
		// succeeded.
		if (pendingIntent == null)
		{
			Logger.debug(tag, "Activity transition updates are already deregistered");
			return;
		}

		Task<Void> task = ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pendingIntent);
		task.addOnSuccessListener(new OnSuccessListener<Void>()
		{
			@Override
			public void onSuccess(Void aVoid)
			{
				// Cleared only on success, so after a failed removal the intent is kept and a
				// later call can retry.
				pendingIntent.cancel();
				pendingIntent = null;
				Logger.debug(tag, "Successfully deregistered activity transition updates");
			}
		});

		task.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(@NonNull Exception e)
			{
				Logger.debug(tag, "Failed to deregister activity transition updates");
			}
		});
	}

	/**
	 * Builds the request for entering each of the tracked activity types
	 */
	private static void buildRequest()
	{
		List<ActivityTransition> activityTransitions = new ArrayList<>();

		// Only ENTER transitions for these five types are requested, so leaving an activity
		// produces no event on its own.
		for (int activity : Arrays.asList(
				DetectedActivity.IN_VEHICLE,
				DetectedActivity.ON_BICYCLE,
				DetectedActivity.RUNNING,
				DetectedActivity.STILL,
				DetectedActivity.WALKING))
		{
			activityTransitions.add(
					new ActivityTransition.Builder()
							.setActivityType(activity)
							.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
							.build());
		}

		transitionRequest = new ActivityTransitionRequest(activityTransitions);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// Moves the work off the main thread that onReceive runs on; context and intent are final
		// so the runnable can capture them.
		TaskExecutor.executeOnPool(new Runnable()
		{
			@Override
			public void run()
			{
				// Broadcasts that carry no transition data are ignored.
				if (ActivityTransitionResult.hasResult(intent))
				{
					ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

					if (result == null)
					{
						return;
					}

					// Obtain the most recent event
					ActivityTransitionEvent lastEvent = result.getTransitionEvents().get(result.getTransitionEvents().size() - 1);

					// Every event is logged, but only the last one sets state; for example, events
					// STILL then WALKING leave the activity type as WALKING.
					for (ActivityTransitionEvent event : result.getTransitionEvents())
					{
						Logger.debug(tag, "Received transition: " + event.getActivityType());
					}

					// Set the last detected activity type
					DeviceStateMonitor.getInstance().setActivityType(lastEvent.getActivityType());
				}
			}
		});
	}
}
