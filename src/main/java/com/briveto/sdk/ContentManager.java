package com.briveto.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * The {@link com.briveto.sdk.ContentManager} tracks dwell time in regions and placements and requests content from the
 * platform when the request delays and dwell thresholds allow it.
 * </p>
 * <p>
 * Received content is dispatched via the {@link com.briveto.sdk.ContentManager.Events.ContentReceivedEvent} delegate
 * event while the app is in the foreground. In the background a notification is presented instead, when the content
 * defines one.
 * </p>
 */
public class ContentManager extends Manager {
	private static final String TAG = "ContentManager";

	private OS.NotificationManager mNotificationManager =
		OS.getNotificationManager();

	private Map<String, Tracker> mTrackers =
		new HashMap<String, Tracker>();

	private List<String> mContent;

	private JSONObject mContentExpirations = new JSONObject();

	private List<LocalNotification> mNotifications =
		new ArrayList<LocalNotification>();

	private double mNotificationSent;

	private static final String CONTENT_EXPIRATIONS = "content_expirations";

	public ContentManager(SwirlService svc) {
		super(svc);
	}

	/**
	 * When the user enters a location, start a request for content.
	 */
	@Delegates.Subscribe
	protected void onEnterRegions(RegionManager.Events.EnterRegionEvent event) {
		if (event != null && event.entered != null) {
			for (final Region region : event.entered) {
				// The region tracker has no placement, so recentContext never picks it and any
				// stored content gets no expiration.
				final Tracker rtracker = trackEnter(region.getTrackerId(), null, Util.currentTime());
				final Tracker.RequestState requestState = rtracker.getRequestState(region.getTrackerId());

				sendDelayedNotificationIfNecessary(rtracker);

				final double now = Util.currentTime();
				if (region.hasContent() && requestState.requestDelayExpired(now)) {
					// requestTime is set before the response arrives, so overlapping enters don't
					// send a second request.
					requestState.requestTime = now;

					getPlatform().content(null, new Platform.OnJSONCompletionListener() {
						@Override
						public void onComplete(JSONObject content) {
							if (Platform.errorCode(content) == 0) {
								processContentResponse(content, rtracker);

								requestState.updateRequestLifetime(content.getJSONObject("request_lifetime"), "location");
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Record the exit from a location geofence.
	 */
	@Delegates.Subscribe
	protected void onExitedRegions(RegionManager.Events.ExitRegionEvent event) {
		if (event != null && event.exited != null) {
			for (Region region : event.exited) {
				trackExit(region.getTrackerId(), Util.currentTime());
			}
		}
	}

	private void content(final Placement placement, final Tracker ptracker, final Tracker ltracker) {
		final double now = Util.currentTime();

		// ptracker and ltracker may be null if a ping comes before a matching
		// 'enter' event. the code below handles the null trackers.

		if (placement == null || ptracker == null || ltracker == null) {
			Logger.w(TAG, "incomplete placement, ptracker %b ltracker %b placement %s", ptracker != null, ltracker != null, placement);
		}

		// A notification held back earlier is retried on every enter or ping, even when no new
		// request is made.
		sendDelayedNotificationIfNecessary(ptracker);

		if (placement == null) {
			return;
		}

		Tracker.RequestState pstate_ = null;
		if (ptracker != null) {
			pstate_ = ptracker.getRequestState(placement.getTrackerId());
		}
		final Tracker.RequestState pstate = pstate_;

		Tracker.RequestState lstate_ = null;
		if (ltracker != null) {
			lstate_ = ltracker.getRequestState(placement.getTrackerId());
		}
		final Tracker.RequestState lstate = lstate_;

		// the request is made based on the delays / times that are stored
		// in the RequestState

		if ((pstate != null && pstate.requestDelayExpired(now) && pstate.dwellThresholdExceeded(now, false)) ||
			(lstate != null && lstate.requestDelayExpired(now) && lstate.dwellThresholdExceeded(now, true))) {
			JSONObject tags;

			// NOTE: pass along independent (and accumulated) dwells for
			// placement and location, each formatted with three decimals.
			tags = new JSONObject(placement.getBeacon())
				.put("placement_total_dwell", String.format(Locale.US, "%.3f",
					(pstate != null) ? pstate.dwell(now, false) : 0.0))
				.put("location_total_dwell", String.format(Locale.US, "%.3f",
					(lstate != null) ? lstate.dwell(now, true) : 0.0));

			// record the request time

			if (pstate != null) {
				pstate.requestTime = now;
			}

			if (lstate != null) {
				lstate.requestTime = now;
			}

			getPlatform().content(tags, new Platform.OnJSONCompletionListener() {
				@Override
				public void onComplete(JSONObject content) {
					if (Platform.errorCode(content) == 0) {
						processContentResponse(content, ptracker);

						if (pstate != null) {
							pstate.updateRequestLifetime(content.getJSONObject("request_lifetime"), "placement");
						}

						if (lstate != null) {
							lstate.updateRequestLifetime(content.getJSONObject("request_lifetime"), "location");
						}
					} else {
						// don't retry too fast. use 60 second delay.
						if (pstate != null) {
							pstate.requestDelay = 60.0;
						}

						if (lstate != null) {
							lstate.requestDelay = 60.0;
						}
					}
				}
			});
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("no content request made, ");
			sb.append("pstate(");
			if (pstate != null) {
				sb.append("rem_delay=");
				// A requestTime of 0 means no request has been made yet, so the remaining delay is
				// reported as 0.
				Util.appendFormatDouble(sb, pstate.requestTime > 0 ? pstate.requestTime + pstate.requestDelay - now : 0.0);
				sb.append(" rem_dwell=");
				Util.appendFormatDouble(sb, pstate.dwellThreshold > 0 ? pstate.dwellThreshold - pstate.dwell(now, false) : 0.0);
			} else {
				sb.append("null");
			}
			sb.append(") ");
			sb.append("lstate(");
			if (lstate != null) {
				sb.append("rem_delay=");
				Util.appendFormatDouble(sb, lstate.requestTime > 0 ? lstate.requestTime + lstate.requestDelay - now : 0.0);
				sb.append(" rem_dwell=");
				Util.appendFormatDouble(sb, lstate.dwellThreshold > 0 ? lstate.dwellThreshold - lstate.dwell(now, true) : 0.0);
			} else {
				sb.append("null");
			}
			sb.append(")");
			Logger.i(TAG, sb.toString());
		}
	}

	/**
	 * When a beacon is entered, start tracking dwell time and check to see if
	 * it's time to make a content request.
	 */
	@Delegates.Subscribe
	protected void onPlacementEnter(BeaconManager.Events.EnterPlacementEvent event) {
		Logger.i(TAG, "ENTER-PLACEMENT %s %s", event.placement.getName(), event.placement);

		// The placement and its location share trackers by identifier. Several placements in one
		// location raise one location tracker's enterCount, and its dwell stops only when the last
		// of them exits.
		content(event.placement,
				trackEnter(event.placement.getTrackerId(), event.placement,
						event.time),
				trackEnter(event.placement.getLocationTrackerId(), null,
						event.time));
	}

	/**
	 * Check to see if the placement is ready for content. If so, fetch content.
	 */
	@Delegates.Subscribe
	protected synchronized void onPlacementPing(BeaconManager.Events.PingPlacementEvent event) {
		Logger.i(TAG, "PING-PLACEMENT %s", event.placement.getName());

		// Pings don't create trackers. A ping before any enter passes null trackers, and content()
		// only logs it.
		content(event.placement,
				mTrackers.get(event.placement.getTrackerId()),
				mTrackers.get(event.placement.getLocationTrackerId()));
	}

	/**
	 * Record when the user leaves a beacon. This method begins the countdown
	 * before the dwell time is reset.
	 */
	@Delegates.Subscribe
	protected void onPlacementExit(BeaconManager.Events.ExitPlacementEvent event) {
		Logger.i(TAG, "EXIT-PLACEMENT %s", event.placement.getName());

		trackExit(event.placement.getTrackerId(), event.time);
		trackExit(event.placement.getLocationTrackerId(), event.time);
	}
	
	/**
	 * When the user returns to the foreground, clear notifications and dispatch
	 * content to the notifications delegate.
	 */
	@Delegates.Subscribe
	protected void onForeground(Platform.Events.EnterForegroundEvent event) {
		Logger.d(TAG, "onForeground");
		clearNotifications();
		dispatchContentIfNecessary();
	}

	/**
	 * When the user is detected entering a geofence or beacon region, calculate
	 * the time waited since exiting, and update the dwell times of the tracker
	 * accordingly.
	 */
	private synchronized Tracker trackEnter(String identifier, Placement placement, double time) {
		Tracker tracker = null;

		if (identifier == null) {
			Logger.e(TAG, "trackEnter -- identifier null");
		} else {
			tracker = mTrackers.get(identifier);
			if (tracker == null) {
				tracker = new Tracker();
				tracker.placement = placement;
				tracker.enterCount = 0;

				mTrackers.put(identifier, tracker);
				Logger.d2(TAG, "tracker create " + identifier);
			}

			// Only the first of overlapping enters starts a dwell period; nested enters just raise
			// the count, so an exit has to balance each one.
			if (++tracker.enterCount == 1) {
				Logger.d2(TAG, "tracker enter " + identifier);

				// exitTime is 0 for a tracker that has never exited, so a first-ever enter skips
				// the window check and starts with zero dwell.
				if (tracker.exitTime > 0) {
					double elapsed = time - tracker.exitTime;

					// if the dwell window has expired, reset the dwell
					// times

					if (elapsed > getOptions().getDouble("dwell_window")) {
						Logger.d(TAG, "resetting dwell, time since exit " + elapsed);
						tracker.dwellTimeByPlacement = 0.0;
						tracker.dwellTimeByWindow = 0.0;
					} else {
						// extend the window dwell

						Logger.d(TAG, "extending window dwell, time since exit " + elapsed);
						tracker.dwellTimeByWindow += elapsed;
					}
				}

				tracker.enterTime = time;
				tracker.exitTime = 0.0;
			}
		}

		return tracker;
	}

	private synchronized boolean trackExit(String identifier, double time) {
		boolean trackerWillDwell = false;

		if (identifier == null) {
			Logger.e(TAG, "trackExit -- identifier null");
		} else {
			Tracker tracker = mTrackers.get(identifier);
			if (tracker != null) {
				if (tracker.enterCount > 0) {
					// Dwell is added only when the last overlapping enter is balanced. An exit
					// with no matching enter is logged and changes nothing.
					if (--tracker.enterCount == 0) {
						// add the time since the enter to the dwell times

						double dwellTransitionTime = time - tracker.enterTime;
						tracker.dwellTimeByPlacement += dwellTransitionTime;
						tracker.dwellTimeByWindow += dwellTransitionTime;

						// start counting time away from the location

						tracker.enterTime = 0.0;
						tracker.exitTime = time;
						trackerWillDwell = true;

						Logger.d2(TAG, "tracker exit " + identifier);
					}
				} else {
					Logger.w(TAG, "trackExit: %s time:%.3f: too many exits", identifier, time);
				}
			} else {
				Logger.w(TAG, "trackExit: %s time:%.3f: exit with no enter", identifier, time);
			}
		}

		return trackerWillDwell;
	}

	protected synchronized ContentContext recentContext() {
		// iterate over all trackers and find the one that is either:
		//
		//       1 - most recently entered one that is still in an enter state.
		//       2 - If no active trackers, the most recent one that exited.

		Tracker entered = null;
		Tracker exited = null;

		for (Tracker next : mTrackers.values()) {
			// only consider trackers with placements containing beacons.

			if (next.placement != null &&
					next.placement.getBeacon() != null) {
				if (next.enterCount > 0) {
					// A tracker still inside always wins over one that has exited, however recent
					// the exit.
					if (entered == null || next.enterTime > entered.enterTime) {
						entered = next;
					}
				} else if (next.exitTime > 0) {
					if (exited == null || next.exitTime > exited.exitTime) {
						exited = next;
					}
				}
			}
		}

		Tracker best = (entered != null) ? entered : exited;
		if (best != null && best.placement != null) {
			Logger.d2(TAG, "since_beacon_exit %.3f context:%s",
				best.exitTime > 0 ? Util.currentTime() - best.exitTime : 0.0,
				best.getDebugDescription());

			return new ContentContext(best.placement, best.exitTime);
		}

		// With no tracker that has a beacon placement, the context has a null placement and 0 for
		// the exit time.
		return new ContentContext(null, 0.0);
	}

	private boolean dispatchContentIfNecessary() {
		boolean dispatched = false;

		// mContent is non-null only when undispatched impressions exist. Setting it to null makes
		// a second call do nothing until new content arrives.
		if (mContent != null) {
			// copy the content list, reset the content list to null

			List<String> content = new ArrayList<String>(mContent);
			mContent = null;

			Logger.v(TAG, "dispatching content... " + content);
			getDelegates().publish(new Events.ContentReceivedEvent(content));
			dispatched = true;

			// Clear any stored content.

			for (String key : getFileStore().objectsWithKeyPrefix("content.", true)) {
				getFileStore().remove(key);
			}
		}

		return dispatched;
	}

	private void processContentResponse(JSONObject content, final Tracker tracker) {
		final ProcessContentResult pcresult = processContent(content);

		if (pcresult == null) {
			Logger.v(TAG, "no content/impression_id");
		} else {
			getPlatform().logEvent("content", pcresult.getImpressionID());

			// persist the content in the file store

			getFileStore().storeObject("content." + pcresult.getImpressionID(), content, true);

			// If the tracker has placement (and a location), save the
			// content expiration

			String location = (tracker != null && tracker.placement != null) ?
				tracker.placement.getLocation() : null;

			if (location != null) {
				double expiration = Util.currentTime() +
					getOptions().getDouble("content_expiration");

				// If the context in the content response is invalid, use the
				// default expiration interval from the options.

				try {
					// A missing or unreadable context expiration keeps the default of now plus the
					// content_expiration option.
					expiration = content.getJSONObject("context").getDouble("expiration", expiration);
				} catch (Exception ignored) {}

				Logger.v(TAG, "expiration %.3f for %s", expiration, pcresult.getImpressionID());

				// store it if it's later than a previous expiration

				synchronized (this) {
					double prior = mContentExpirations.getDouble(location);
					if (expiration > prior) {
						mContentExpirations.put(location, expiration);

						storeContentExpirations();
					}
				}
			}

			if (!isBackground()) {
				// foreground. immediately dispatch content. no notification
				// necessary

				dispatchContentIfNecessary();
			} else {
				if (!pcresult.hasNotification()) {
					getPlatform().logEvent("notification_absent", pcresult.getImpressionID());
					Logger.w(TAG, "no notification defined for " + pcresult.getImpressionID());
				} else {
					// processContent has just appended this content's notification, so it is the
					// last item in the list.
					final LocalNotification notification =
						mNotifications.get(mNotifications.size() - 1);

					// send the notification now, or keep it on the tracker
					// to be sent later if it can't be sent yet.

					getPlatform().dispatchMain(new Runnable() {
						public void run() {
							if (canSendNotification(notification)) {
								sendNotification(notification);
							} else {
								Logger.v(TAG, "delaying notification");

								synchronized (ContentManager.this) {
									// A delayed notification has to be held on the tracker that
									// asked for it. Without one it is dropped, though it stays in
									// mNotifications.
									if (tracker != null) {
										tracker.notification = notification;
									}
								}
							}
						}
					});
				}
			}
		}
	}

	private static class ProcessContentResult {
		private String mImpressionID;
		private boolean mHasNotification;

		public ProcessContentResult(String impressionID, boolean hasNotification) {
			mImpressionID = impressionID;
			mHasNotification = hasNotification;
		}

		public String getImpressionID() {
			return mImpressionID;
		}

		public boolean hasNotification() {
			return mHasNotification;
		}
	}

	private ProcessContentResult processContent(JSONObject content) {
		// don't do anything if invalid content

		if (content == null) {
			return null;
		}

		// don't do anything if invalid context

		JSONObject context = content.getJSONObject("context");
		if (context == null) {
			return null;
		}

		// don't do anything if missing impression_id.

		String impressionID = context.getString("impression_id");
		// Content without an impression_id is neither queued nor saved.
		if (impressionID == null) {
			return null;
		}

		if (mContent == null) {
			mContent = new ArrayList<String>();
		}
		mContent.add(impressionID);

		// create a notification if the content defines one with text.

		JSONObject n = content.getJSONObject("notification");
		if (n == null) {
			return new ProcessContentResult(impressionID, false);
		}

		String message = n.getString("text");
		if (message == null || message.length() == 0) {
			return new ProcessContentResult(impressionID, false);
		}

		String title = n.getString("title");
		String imageID = n.getString("image");

		// An empty title falls back to the app label. Every content with text adds a notification,
		// including content that was reloaded.
		mNotifications.add(new LocalNotification(
			content,
			impressionID,
			TextUtils.isEmpty(title) ? Util.getAppLabel(getContext()) : title,
			message,
			imageID));
		return new ProcessContentResult(impressionID, true);
	}

	private synchronized void loadContentExpirations() {
		JSONObject content = getFileStore().loadJSONObject(CONTENT_EXPIRATIONS, true);
		// The values read from disk are merged into the map that start() has just reset.
		mContentExpirations.putAll(content);

		Logger.v(TAG, "Loaded %d expirations", content != null ? content.length() : 0);
	}

	private synchronized void storeContentExpirations() {
		getFileStore().storeObject(CONTENT_EXPIRATIONS, mContentExpirations, true);

		Logger.v(TAG, "Storing %d expirations", mContentExpirations.length());
	}

	/**
	 * Each stored content goes through processContent again, so its impression ID is queued for
	 * dispatch on the next foreground.
	 */
	private void loadContentIfNecessary() {
		// process each stored content object again, which also recreates
		// its notification.

		for (String key : getFileStore().objectsWithKeyPrefix("content.", true)) {
			Logger.v(TAG, "loading content object " + key);
			processContent(getFileStore().loadJSONObject(key, true));
		}
	}
	
	/** Returns the expiration time for the given location. */
	protected synchronized double contentExpiration(String location) {
		return location == null ? 0.0 : mContentExpirations.getDouble(location);
	}

	/** Removes/cancels all notifications immediately. */
	private void clearNotifications() {
		for (LocalNotification notification : mNotifications) {
			Logger.v(TAG, "removing notification " + notification.getImpressionID());

			mNotificationManager.cancel(notification.getTag(), notification.getID());
		}
		mNotifications.clear();

		// also clear any pending notifications from the tracker map

		synchronized (this) {
			for (Tracker tracker : mTrackers.values()) {
				tracker.notification = null;
			}
		}
	}

	/**
	 * Send the delayed notification of a tracker, if it has one and the app
	 * is in the background.
	 */
	private void sendDelayedNotificationIfNecessary(final Tracker tracker) {
		if (tracker == null) {
			return;
		}

		if (!isBackground()) {
			return;
		}

		synchronized (this) {
			final LocalNotification notif = tracker.notification;

			if (notif != null) {
				getPlatform().dispatchMain(new Runnable() {
					public void run() {
						if (canSendNotification(notif)) {
							Logger.v(TAG, "sending delayed notification");
							sendNotification(notif);
							synchronized (ContentManager.this) {
								tracker.notification = null;
							}
						}
					}
				});
			}
		}
	}

	private boolean canSendNotification(LocalNotification notif) {
		if (notif == null) {
			return false;
		}

		if (!getOptions().getBoolean("notification_enabled")) {
			Logger.v(TAG, "notifications disabled");

			getPlatform().logEvent("notification_disable",
				notif.getImpressionID());

			return false;
		}

		double notifyDelay = getOptions().getDouble("notification_delay");
		double now = Util.currentTime();
		// notification_delay is the minimum gap between notifications. mNotificationSent starts at
		// 0, so the first one is never held back by this check.
		if (notifyDelay >= now - mNotificationSent) {
			Logger.v(TAG, "delay notification, too recent");

			getPlatform().logEvent("notification_delay",
				notif.getImpressionID());

			return false;
		}

		// The delegate gets a Notification built before the bitmap is loaded, so its large icon
		// may be missing.
		if (getSwirlDelegate() != null &&
			!getSwirlDelegate().shouldShowNotification(notif.asNotification(getContext()))) {
			Logger.v(TAG, "delegate denied display of notification");

			getPlatform().logEvent("notification_rejected", notif.getImpressionID());

			return false;
		}

		return true;
	}

	private void sendNotification(final LocalNotification notification) {
		// The send time is stamped before the image fetch, so the delay check starts from the
		// attempt, not from when the notification is shown.
		mNotificationSent = Util.currentTime();

		if (notification.hasImage()) {
			getPlatform().notificationImage(notification.getImageID(), new Platform.OnBitmapCompletionListener() {
				@Override
				public void onComplete(Bitmap bitmap) {
					// A failed image fetch still presents the notification, without a large icon.
					if (bitmap == null) {
						Logger.d(TAG, "notification bitmap null");
					} else {
						Logger.d(TAG, "notification bitmap, w:%d h:%d s:%d d:%d",
							bitmap.getWidth(),
							bitmap.getHeight(),
							bitmap.getByteCount(),
							bitmap.getDensity());

						// scale the bitmap to the large icon size

						bitmap = Bitmap.createScaledBitmap(bitmap,
							getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
							getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
							true);

						notification.setBitmap(bitmap);
					}

					presentNotification(notification);
				}
			});
		} else {
			presentNotification(notification);
		}
	}

	private void presentNotification(LocalNotification notification) {
		mNotificationManager.notify(notification.getTag(), notification.getID(), notification.asNotification(getContext()));

		Boolean blocked = Util.areNotificationsBlocked(getContext());

		if (blocked == null) {
			// unable to tell whether the notification was blocked

			getPlatform().logEvent("notification", notification.getImpressionID());

			Logger.v(TAG, "notification %s %s", notification.getImpressionID(), notification.getMessage());
		} else if (blocked) {
			// the notification was presented but blocked.

			getPlatform().logEvent("notification_sent_blocked", notification.getImpressionID());
			Logger.v(TAG, "notification presented but blocked. silent: %b enabled: %s",
				Util.isSilent(getContext()),
				Util.areNotificationsEnabled(getContext()));
		} else {
			// notification presented. log it!

			getPlatform().logEvent("notification_sent", notification.getImpressionID());
			Logger.v(TAG, "notification presented %s %s", notification.getImpressionID(), notification.getMessage());
		}
	}

	@Override
	public ContentManager start() {
		// clear all previous tracking data

		mTrackers.clear();

		// reset content expirations and notification timer

		mContentExpirations = new JSONObject();
		mNotificationSent = 0.0;

		// Load the content expirations from disk.

		loadContentExpirations();

		// load (and process) any pending content.

		loadContentIfNecessary();

		// subscribe to events

		getDelegates().subscribe(this);

		return this;
	}

	@Override
	public void stop(boolean reset) {
		// unsubscribe from events

		getDelegates().unsubscribe(this);

		// clear all content if this is a reset

		if (reset) {
			Logger.v(TAG, "reset");

			for (String key : getFileStore().objectsWithKeyPrefix("content.", true)) {
				Logger.v(TAG, "removing object " + key);
				getFileStore().remove(key);
			}
		}

		// reset all tracking data

		synchronized (this) {
			mTrackers.clear();
			mContentExpirations = new JSONObject();

			if (reset) {
				Logger.v(TAG, "removing expirations");
				getFileStore().remove(CONTENT_EXPIRATIONS);
			}
		}

		// clear all presented notifications

		clearNotifications();
	}

	/**
	 * Class used to track the state of each region dwell and content request. 
	 * The responsibility of the class is to accumulate dwell times for each 
	 * region and compute the remaining dwell time for each region/beacon in 
	 * order to determine when a content request should be made.
	 */
	private class Tracker {
		int enterCount;
		double enterTime;
		double exitTime;

		double dwellTimeByPlacement;
		double dwellTimeByWindow;

		Placement placement;
		LocalNotification notification;
		
		/** Request states by tracker identifier. */
		private Map<String, RequestState> mRequestStates =
			new HashMap<String, RequestState>();

		double dwell(double asOf, boolean byWindow) {
			// enterTime is 0 while the tracker is outside, so only the stored totals count. While
			// inside, the open interval is added: stored 30, entered at 100, asOf 145 gives 75.
			return (byWindow ? dwellTimeByWindow : dwellTimeByPlacement) + (enterTime > 0 ? (asOf - enterTime) : 0);
		}

		RequestState getRequestState(String identifier) {
			RequestState state = mRequestStates.get(identifier);
			if (state == null) {
				state = new RequestState();
				mRequestStates.put(identifier, state);

				Logger.d2(TAG, "rs create " + identifier);
			}

			return state;
		}

		String getDebugDescription() {
			double now = Util.currentTime();

			StringBuilder sb = new StringBuilder();
			sb.append("enter(count=");
			sb.append(enterCount);
			sb.append(" time=");
			Util.appendFormatDouble(sb, enterTime);
			sb.append(") exit_time=");
			Util.appendFormatDouble(sb, exitTime);
			sb.append(" dwell_placement=");
			Util.appendFormatDouble(sb, dwell(now, false));
			sb.append(" dwell_window=");
			Util.appendFormatDouble(sb, dwell(now, true));
			sb.append(" placement(");
			if (placement != null) {
				sb.append(placement.getName());
				sb.append('|');
				sb.append(placement.getIdentifier());
			}
			sb.append(") request_states=[ ");
			for (Map.Entry<String, RequestState> rs : mRequestStates.entrySet()) {
				sb.append(rs.getKey());
				sb.append("(request_time=");
				Util.appendFormatDouble(sb, rs.getValue().requestTime);
				sb.append(" request_delay=");
				Util.appendFormatDouble(sb, rs.getValue().requestDelay);
				sb.append(" dwell_threshold=");
				Util.appendFormatDouble(sb, rs.getValue().dwellThreshold);
				sb.append(") ");
			}
			sb.append(']');
			return sb.toString();
		}

		private class RequestState {
			double requestTime;
			double requestDelay;

			/**
			 * The accumulated dwell, in seconds, that must be exceeded before
			 * a content request is made.
			 */
			double dwellThreshold;

			boolean requestDelayExpired(double now) {
				// The comparison is strict, so a request made at 100 with a delay of 60 allows the
				// next one only after 160. A fresh state has requestTime and requestDelay at 0, so
				// it is already expired.
				return now > (RequestState.this.requestTime + requestDelay);
			}

			double dwell(double asOf, boolean byWindow) {
				return Tracker.this.dwell(asOf, byWindow);
			}

			boolean dwellThresholdExceeded(double now, boolean byWindow) {
				// The comparison is strict, so with a threshold of 0 any positive dwell is enough,
				// and a tracker that has just been entered, with zero dwell, is not.
				return dwell(now, byWindow) > RequestState.this.dwellThreshold;
			}

			/**
			 * Keys are looked up as the prefix plus "_request_delay" and "_total_dwell", for
			 * example "placement_request_delay". A missing delay falls back to the request_delay
			 * option, or to 60 when there are no options.
			 */
			void updateRequestLifetime(JSONObject request_lifetime, String prefix) {
				if (request_lifetime != null && request_lifetime.containsKey(prefix + "_request_delay")) {
					requestDelay = request_lifetime.getDouble(prefix + "_request_delay");
				} else {
					Options options = getOptions();
					requestDelay = options != null ? options.getDouble("request_delay") : 60.0;
				}

				if (request_lifetime != null && request_lifetime.containsKey(prefix + "_total_dwell")) {
					dwellThreshold = request_lifetime.getDouble(prefix + "_total_dwell");

					// a positive dwell threshold replaces the request delay

					if (dwellThreshold > 0.0) {
						// Gating moves from time to dwell: with a delay of 0, the next request
						// waits only for dwell to pass the threshold.
						requestDelay = 0.0;
					}
				} else {
					dwellThreshold = 0.0;
				}
			}
		}
	}

	/**
	 * A notification built from the content received from the server, with
	 * intents for opening and dismissing it.
	 */
	private static class LocalNotification {
		private String mTag;
		private JSONObject mContent;
		private String mImpressionID;
		private String mTitle;
		private String mMessage;
		private String mImageID;

		private Bitmap mBitmap;

		public LocalNotification(JSONObject content, String impressionID, String title, String message, String imageID) {
			mTag = Swirl.PACKAGE + '.' + impressionID;
			mContent = content;
			mImpressionID = impressionID;
			mTitle = title;
			mMessage = message;
			mImageID = imageID;
		}

		public String getTag() {
			return mTag;
		}

		public int getID() {
			// Every notification uses ID 0, so the per-impression tag alone tells notifications
			// apart for notify and cancel.
			return 0;
		}

		public JSONObject getContent() {
			return mContent;
		}

		public String getImpressionID() {
			return mImpressionID;
		}

		public String getTitle() { return mTitle; }

		public String getMessage() {
			return mMessage;
		}

		public String getImageID() { return mImageID; }

		public boolean hasImage() { return mImageID != null && mImageID.length() > 0; }

		public void setBitmap(Bitmap b) {
			mBitmap = b;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		private PendingIntent createDeleteIntent(Context context, Bundle extras) {
			Intent intent = new Intent(context, Swirl.SERVICE_CLASS);
			intent.setAction("com.briveto.sdk.action.ACTION_NOTIF_DISMISS");
			intent.setData(new Uri.Builder()
					.scheme("swirl")
					.path("notification")
					.appendQueryParameter("tag", mTag)
					.appendQueryParameter("id", Integer.toString(getID()))
					.appendQueryParameter("impression_id", mImpressionID)
					.build());
			intent.putExtras(extras);

			// The delete and open intents differ in action and data URI, so the system treats them
			// as separate PendingIntents even with the same request code 0.
			return PendingIntent.getService(context, 0, intent, 0);
		}

		private PendingIntent createContentIntent(Context context, Bundle extras) {
			Intent intent = new Intent(context, Swirl.SERVICE_CLASS);
			intent.setAction("com.briveto.sdk.action.ACTION_NOTIF_OPEN");
			intent.setData(new Uri.Builder()
					.scheme("swirl")
					.path("notification")
					.appendQueryParameter("tag", mTag)
					.appendQueryParameter("id", Integer.toString(getID()))
					.appendQueryParameter("impression_id", mImpressionID)
					.build());
			intent.putExtras(extras);

			return PendingIntent.getService(context, 0, intent, 0);
		}

		public Notification asNotification(Context context) {
			// build up the extras bundle that will be used for the
			// pending intents and to attach to the notification itself

			Bundle extras = new Bundle();
			extras.putString("com.briveto.sdk.extra.EXTRA_NOTIF_TAG", mTag);
			extras.putInt("com.briveto.sdk.extra.EXTRA_NOTIF_ID", getID());
			extras.putString("com.briveto.sdk.extra.EXTRA_NOTIF_IMPRESSION_ID", mImpressionID);
			extras.putString("com.briveto.sdk.extra.EXTRA_NOTIF_REASON", "content");
			extras.putString("com.briveto.sdk.extra.EXTRA_NOTIF_CONTENT", mContent.toString());

			// build up the notification

			Notification notification = new Notification.BigTextStyle(
				new Notification.Builder(context)
					.setTicker(getTitle())
					.setContentTitle(getTitle())
					.setContentText(getMessage())
					.setSubText(Util.getAppLabel(context))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL)
					.setSmallIcon(Util.getAppIcon(context))
					.setLargeIcon(getBitmap())
					.setPriority(Notification.PRIORITY_HIGH))
				.bigText(getMessage())
				.build();

			// include all extras in the notification (KITKAT and later)

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				notification.extras.putAll(extras);
			}

			// generate the delete and content intents (contains
			// the impression id)

			notification.deleteIntent = createDeleteIntent(context, extras);
			notification.contentIntent = createContentIntent(context, extras);

			return notification;
		}
	}

	public static class ContentContext {
		private Placement mPlacement;
		private double mExited;

		public ContentContext(Placement placement, double exited) {
			mPlacement = placement;
			mExited = exited;
		}

		public Placement getPlacement() {
			return mPlacement;
		}

		public double getExited() {
			return mExited;
		}
	}

	public static class Events {
		public static class ContentReceivedEvent
		extends Delegates.Event {
			public List<String> content;

			/**
			 * An event that's published when received content is dispatched.
			 *
			 * @param content the list of impression IDs of the received content.
			 */
			public ContentReceivedEvent(List<String> content) {
				// The list is a fresh copy per dispatch, so later content doesn't change it.
				this.content = content;
			}
		}
	}
}
