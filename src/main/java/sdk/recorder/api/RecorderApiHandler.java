/*
 * Talks to the recorder REST endpoints for check, init, identify and update. checkSettings posts
 * the check request; its success handler stores the server settings and consent, updates the
 * session-to-vid table, the capture settings and the rendering mode, then calls identify() and
 * initSession(), whose init response gives the session its sid. Each step works either on the live
 * session in the session tracker or, when cached is true, on the session held by the cached
 * session uploader. A failed check or init falls back through onRestCallFailed or a retry task
 * posted after fallbackDelayMs. Services and the vid hash store come lazily from the service
 * locator.
 */
package sdk.recorder.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.smartlook.sdk.smartlook.integrations.IntegrationListener;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import kotlin.LazyKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

import app.di.ServiceLocator;
import app.http.client.CheckResponseForwarder;
import app.http.client.GeneralResponseForwarder;
import app.http.client.InitResponseForwarder;
import app.http.client.ListenerCallback;
import app.http.client.Services;
import api.model.BaseResponse;
import api.model.CheckRequest;
import api.model.CheckResponse;
import api.model.IdentifyRequest;
import api.model.InitRequest;
import api.model.InitResponse;
import api.model.UpdateRequest;
import app.http.request.model.Query;
import app.http.request.model.request.ApiRequest;
import app.session.CachedSession;
import app.session.CachedSessionUploader;
import app.session.SessionInstance;
import app.session.SessionTracker;
import sdk.recorder.core.internal.session.video.capture.CaptureSettings;
import app.overlay.ContextHolder;
import app.overlay.FileUtil;
import app.overlay.JsonHelper;
import app.overlay.Logger;
import app.overlay.SdkPreferences;
import app.overlay.VidHashStore;
import app.view.visibility.SessionList;
import app.view.visibility.SessionToVidHash;

public final class RecorderApiHandler extends BaseApiHandler {
	/**
	 * Four seconds (4000 ms), the wait before a fallback or init retry task runs on the Handler.
	 */
	public static final long fallbackDelayMs = TimeUnit.SECONDS.toMillis(4L);
	/**
	 * Both fields use the synchronized default of LazyKt.lazy, so each provider runs at most once
	 * per handler, on the first call of its getter.
	 */
	public final Lazy recorderApi = LazyKt.lazy(RecorderApiProvider.instance);
	public final Lazy vidHashStore = LazyKt.lazy(SessionManagerProvider.instance);

	/**
	 * Shared failure path of the check and init calls. With cached true the error goes to the
	 * cached session uploader; otherwise a FallbackRetryTask is posted only while a live session
	 * exists and nothing is recorded yet, and the task checks the same condition again when it
	 * runs four seconds later.
	 */
	public static void onRestCallFailed(RecorderApiHandler handler, boolean cached) {
		Logger.warn(LogAspect.PRIVATE, "RecorderApiHandler", "Check rest call failed and trying to fallback!");
		if (cached) {
			handler.getCachedSessionUploader().onUploadError();
		} else {
			if (handler.getSessionTracker().currentSession != null && !handler.getSessionTracker().hasRecordedSessions()) {
				FallbackRetryTask task = new FallbackRetryTask(handler);

				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one, or the constructor throws.
				new Handler().postDelayed(task, fallbackDelayMs);
			}
		}
	}

	/**
	 * Sends the user identity at most once per stored flag. It returns early unless the session
	 * has a non-empty vid, the user identifier is non-empty, IDENTIFY_ALREADY_DONE is false and
	 * the stored consent grants api; for example, with a vid set but consent.api false, nothing is
	 * sent.
	 */
	public final void identify() {
		VidHashStore store = getVidHashStore();
		String vid = store.getVidForSession(getSessionTracker().getSessionName());
		boolean skip = true;
		if (!(vid == null || vid.length() == 0)) {
			SdkPreferences prefs = SdkPreferences.instance;
			String userId = prefs.getUserIdentifier();
			if (!(userId == null || userId.length() == 0) && !SdkPreferences.getBoolean(prefs, "IDENTIFY_ALREADY_DONE", false, 2)) {
				CheckResponse.Consent consent = prefs.readObject("SDK_CONSENT", CheckResponse.Consent.class);
				// Identify only when the consent has been granted
				if (consent != null && consent.api) {
					skip = false;
				}
			}
		}
		if (skip) {
			return;
		}
		SdkPreferences prefs = SdkPreferences.instance;
		// The request body combines the immutable and the regular session user properties into one
		// JSON object.
		JSONObject json = JsonHelper.buildJson(prefs.getSessionUserImmutableProps(), prefs.getSessionUserProperties(), true);
		VidHashStore sessionStore = getVidHashStore();
		String sessionVid = sessionStore.getVidForSession(getSessionTracker().getSessionName());
		String userId = prefs.getUserIdentifier();
		IdentifyRequest request = new IdentifyRequest(sessionVid, userId, json);

		Services recorderApi = getRecorderApi();
		// IdentifyCallback sets IDENTIFY_ALREADY_DONE on success, which is what stops later calls;
		// a failure leaves the flag unset, so the next identify() tries again.
		IdentifyCallback listener = new IdentifyCallback();
		ListenerCallback callback = new ListenerCallback<BaseResponse>(listener);

		String body = recorderApi.getConfig().toJson(request);

		ApiRequest apiRequest = new ApiRequest("rec/identify/", body, 0, null, null, true, null);

		recorderApi.getClient().enqueue(apiRequest, new GeneralResponseForwarder(callback));
	}

	/**
	 * Posts the check request for sessionName and handles the reply; cached selects whether the
	 * response goes to the live session tracker or to the cached session uploader. A reply with a
	 * vid leads on to identify() and initSession() with record order "0"; a reply without a vid
	 * and without an error only saves settings; a reply without a vid but with an error takes the
	 * fallback path.
	 */
	public final void checkSettings(final boolean cached, final String sessionName) {
		String tag = null;
		SdkPreferences prefs = SdkPreferences.instance;

		// The tag slot is always null here.
		CheckRequest checkRequest = new CheckRequest(prefs.getSettingKey(), getVidHashStore().getVidForSession(sessionName), prefs.getUserIdentifier(), prefs.getSessionUserProperties(), tag);

		Services recorderApi = getRecorderApi();
		ListenerCallback callback = new ListenerCallback<CheckResponse>(new ListenerCallback.Listener() {
			@Override
			public void onFailure() {
				RecorderApiHandler.onRestCallFailed(RecorderApiHandler.this, cached);
			}

			@Override
			public void onSuccess(Object o) {
				CheckResponse response = (CheckResponse) o;

				// Case one, no vid and no error: settings are saved and the response is handed on,
				// but no vid is assigned, so neither identify() nor initSession() runs.
				if (response.vid == null && !response.hasError()) {
					RecorderApiHandler handler = RecorderApiHandler.this;
					SdkPreferences settings = SdkPreferences.instance;

					settings.saveBoolean(response.ok, "SDK_SETTING_ENABLED");

					String visitorUrl = response.visitorUrl;
					if (visitorUrl != null) {
						settings.saveString(visitorUrl, "SDK_DASHBOARD_VISITOR_URL");
					}

					CheckResponse.AnalyticsSettings analytics = response.analytics;
					if (analytics != null) {
						settings.saveObject(analytics, "SDK_ANALYTICS_SETTINGS");
					}

					CheckResponse.RecordingSettings recording = response.recording;
					if (recording != null) {
						settings.saveObject(recording, "SDK_RECORDING_SETTINGS");
					}

					CheckResponse.SDKOptions options = response.options;
					if (options != null) {
						settings.saveObject(options, "SDK_OPTIONS");
						settings.saveString(options.mobileRenderingMode, "SERVER_INTERNAL_RENDERING_MODE");
					}

					CheckResponse.Consent consent = response.consent;
					// Consent is passed to saveObject without a null check, unlike the optional
					// blocks above.
					settings.saveObject(consent, "SDK_CONSENT");
					if (!cached) {
						handler.getSessionTracker().applyCheckResponse(response);
					} else {
						handler.getCachedSessionUploader().setCheckResponse(response);
					}
				} else if (response.vid == null) {
					onRestCallFailed(RecorderApiHandler.this, cached);
				} else {
					// Case three, a vid is present; hasError() is not consulted here. The same
					// settings are saved as in case one before the vid-specific work.
					RecorderApiHandler handler = RecorderApiHandler.this;
					SdkPreferences settings = SdkPreferences.instance;

					settings.saveBoolean(response.ok, "SDK_SETTING_ENABLED");

					String visitorUrl = response.visitorUrl;
					if (visitorUrl != null) {
						settings.saveString(visitorUrl, "SDK_DASHBOARD_VISITOR_URL");
					}

					CheckResponse.AnalyticsSettings analytics = response.analytics;
					if (analytics != null) {
						settings.saveObject(analytics, "SDK_ANALYTICS_SETTINGS");
					}

					CheckResponse.RecordingSettings recording = response.recording;
					if (recording != null) {
						settings.saveObject(recording, "SDK_RECORDING_SETTINGS");
					}

					CheckResponse.SDKOptions options = response.options;
					if (options != null) {
						settings.saveObject(options, "SDK_OPTIONS");
						settings.saveString(options.mobileRenderingMode, "SERVER_INTERNAL_RENDERING_MODE");
					}

					CheckResponse.Consent consent = response.consent;
					settings.saveObject(consent, "SDK_CONSENT");

					String vid = response.vid;
					if (vid != null) {
						VidHashStore store = handler.getVidHashStore();
						SessionList sessionList = store.hashTable;
						// Assign the vid to this session and to every session sharing its hash
						Iterable entries = sessionList.sessions;
						if (entries != null) {
							Iterator iterator = entries.iterator();
							Object found;
							// Linear search for the first entry whose sessionKey equals
							// sessionName; found ends as null when none matches.
							do {
								if (!iterator.hasNext()) {
									found = null;
									break;
								}
								found = iterator.next();
							} while (!Objects.equals(((SessionToVidHash) found).sessionKey, sessionName));
							SessionToVidHash entry = (SessionToVidHash) found;
							if (entry != null) {
								entry.secondaryHash = vid;
								String vidHash = entry.vidHash;
								Iterable allEntries = sessionList.sessions;
								if (allEntries != null) {
									// Every entry sharing the found entry's vidHash gets the same
									// vid; with entries A and B on hash h1 and C on h2, a check
									// for A sets A and B and leaves C unchanged.
									ArrayList matching = new ArrayList<>();
									for (Object item : allEntries) {
										if (Objects.equals(((SessionToVidHash) item).vidHash, vidHash)) {
											matching.add(item);
										}
									}
									Iterator matchingIterator = matching.iterator();
									while (matchingIterator.hasNext()) {
										((SessionToVidHash) matchingIterator.next()).secondaryHash = vid;
									}
								}
							}
						}
						// The table is persisted whenever a vid arrived, even if no entry matched.
						store.persistHashTable();
					}

					CheckResponse.SDKOptions sdkOptions = response.options;

					// Frame rate and bitrate from the server are stored as last-check values
					// before it is decided whether to apply them.
					int frameRate = sdkOptions.mobileFramerate;
					SharedPreferences framePrefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
					framePrefs.edit().putInt("LAST_CHECK_FRAMERATE", frameRate).apply();
					int bitrate = sdkOptions.mobileBitrate;
					SharedPreferences bitratePrefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
					bitratePrefs.edit().putInt("LAST_CHECK_BITRATE", bitrate).apply();
					int newFrameRate = sdkOptions.mobileFramerate;
					// The frame rate only takes effect when CaptureSettings allows changes and the
					// value passes isValidFrameRate; it is then also written through
					// SdkPreferences.setFrameRate.
					if (CaptureSettings.allowFrameRateChange && CaptureSettings.isValidFrameRate(newFrameRate)) {
						CaptureSettings.frameRate = newFrameRate;
						SdkPreferences.setFrameRate(newFrameRate);
						Logger.debug(LogAspect.PRIVATE, "b", String.format("Set new framerate: frameRate=[%d]", Integer.valueOf(newFrameRate)));
					}

					int newBitrate = sdkOptions.mobileBitrate;
					Logger.debug(LogAspect.PRIVATE, "b", String.format("Set new bitrate: bitrate=[%d]", Integer.valueOf(newBitrate)));
					// Bitrate is applied without any check.
					CaptureSettings.bitrate = newBitrate;
					boolean canSwitchRenderingMode = response.options.canSwitchRenderingMode;
					String renderingMode = SdkPreferences.getInternalRenderingMode();
					boolean resetRenderingMode;
					// When the server forbids switching and the stored mode is wireframe,
					// blueprint or icon_blueprint, the mode is reset; any other stored mode, null
					// included, is kept.
					if (!canSwitchRenderingMode && (Objects.equals(renderingMode, "wireframe") || Objects.equals(renderingMode, "blueprint") || Objects.equals(renderingMode, "icon_blueprint"))) {
						resetRenderingMode = true;
					} else {
						resetRenderingMode = false;
					}

					if (resetRenderingMode) {
						Logger.warn(LogAspect.PUBLIC, "RenderingMode", "Only POWER users can change rendering mode!");
						SharedPreferences modePrefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
						// putString with a null value removes the key from the preferences.
						modePrefs.edit().putString("INTERNAL_RENDERING_MODE", null).apply();
					}

					// Runs after SDK_CONSENT was saved above, because identify() reads that
					// consent to decide whether to send.
					handler.identify();
					if (!cached) {
						// The response reaches the tracker or uploader before initSession, which
						// starts with getCheckResponse(cached) and sends nothing if that returns
						// null.
						handler.getSessionTracker().applyCheckResponse(response);
					} else {
						handler.getCachedSessionUploader().setCheckResponse(response);
					}

					// The first init after a check uses record order "0".
					handler.initSession(cached, sessionName, "0");
				}

			}
		});

		String body = recorderApi.getConfig().toJson(checkRequest);

		// The reply reaches the listener above through CheckResponseForwarder.
		ApiRequest apiRequest = new ApiRequest("rec/check/mobile/", body, 0, null, null, true, null);

		recorderApi.getClient().enqueue(apiRequest, new CheckResponseForwarder(callback));
	}

	public final Services getRecorderApi() {
		return (Services) this.recorderApi.getValue();
	}

	public final VidHashStore getVidHashStore() {
		return (VidHashStore) this.vidHashStore.getValue();
	}

	/**
	 * Sends the saved referrer value and source for the current session. It does nothing unless
	 * REFERRER_UPDATE_FORCE is true, a current session exists and both its sid and its vid are
	 * non-empty. ReferrerUpdateCallback clears the flag on success, so after a failure the flag
	 * stays set for the next call, such as the one made after each live init response.
	 */
	public final void updateReferrer() {
		SessionInstance session = getSessionTracker().currentSession;

		SharedPreferences prefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
		boolean force = prefs.getBoolean("REFERRER_UPDATE_FORCE", false);

		if (!force || session == null) {
			return;
		}

		String sid = session.sid;
		String vid = getVidHashStore().getVidForSession(session.sessionName);

		UpdateRequest updateRequest = null;
		if (!(sid == null || sid.length() == 0) && !(vid == null || vid.length() == 0)) {
			SharedPreferences valuePrefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
			String referrerValue = valuePrefs.getString("REFERRER_VALUE", null);
			SharedPreferences sourcePrefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
			String referrerSource = sourcePrefs.getString("REFERRER_SOURCE", null);

			updateRequest = new UpdateRequest(vid, sid, referrerValue, referrerSource);
		}
		if (updateRequest != null) {
			Services recorderApi = getRecorderApi();
			ReferrerUpdateCallback listener = new ReferrerUpdateCallback();
			ListenerCallback callback = new ListenerCallback<BaseResponse>(listener);

			String body = recorderApi.getConfig().toJson(updateRequest);

			ApiRequest apiRequest = new ApiRequest("rec/update/", body, 0, null, null, true, null);

			recorderApi.getClient().enqueue(apiRequest, new GeneralResponseForwarder(callback));
		}

	}

	/**
	 * Posts the init request for one record order of a session. It needs a check response from
	 * getCheckResponse(cached) and a vid for sessionName; without either, nothing is sent and no
	 * failure handling runs.
	 */
	public final void initSession(final boolean cached, String sessionName, final String recordOrder) {
		CheckResponse responseData = getCheckResponse(cached);
		Pair pair = null;
		if (responseData != null) {
			String sessionId;
			// The sid for the query comes from the cached session, or from the live session with a
			// fallback to the sid of the last InitResponse saved in preferences.
			if (cached) {
				sessionId = getCachedSessionUploader().cachedSession.sid;
			} else {
				SessionInstance currentSession = getSessionTracker().currentSession;
				if (currentSession == null) {
					sessionId = null;
				} else {
					sessionId = currentSession.sid;
				}
				if (sessionId == null) {
					InitResponse storedResponse = SdkPreferences.getInitResponse();
					if (storedResponse != null) {
						sessionId = storedResponse.sid;
					} else {
						sessionId = null;
					}
				}
			}

			SharedPreferences prefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);

			// NOT_DEFINED is sent as the setting key when none is stored.
			String settingKey = prefs.getString("SDK_SETTING_KEY", "NOT_DEFINED");

			String vid = getVidHashStore().getVidForSession(sessionName);
			if (vid != null) {
				CheckResponse.RecordingSettings recording = responseData.recording;
				String writerHost = recording != null ? recording.writerHost : null;
				InitRequest initRequest = new InitRequest(settingKey, vid, writerHost);
				// The queries are lookup=find and sid; a missing sid is sent as the empty string.
				pair = new Pair(initRequest, CollectionsKt.listOf(new Query[]{new Query("lookup", "find"), new Query("sid", sessionId == null ? "" : sessionId)}));
			}

		}

		// Final copy so the listener can read back the sid query it was sent with.
		final Pair initPair = pair;

		if (pair != null) {
			Services recorderApi = getRecorderApi();

			InitRequest request = (InitRequest) pair.getFirst();
			List queries = (List) pair.getSecond();
			final ListenerCallback.Listener listener = new ListenerCallback.Listener() {
				@Override
				public void onFailure() {
					RecorderApiHandler.onRestCallFailed(RecorderApiHandler.this, cached);
				}

				@Override
				public void onSuccess(Object o) {
					InitResponse response = (InitResponse) o;
					// Success needs both rid and sid; anything else falls through to the retry
					// path at the end.
					if (response.rid != null && response.sid != null) {
						// The sid query always exists because it was built above, so lastSid is
						// the value that was sent; with no prior sid it is "", which differs from
						// a non-empty returned sid and logs the warning, for example lastSid=[]
						// newSid=[abc].
						Iterator queryIterator = ((Iterable) initPair.getSecond()).iterator();
						Object found;
						do {
							if (!queryIterator.hasNext()) {
								found = null;
								break;
							}
							found = queryIterator.next();
						} while (!Objects.equals(((Query) found).name, "sid"));
						Query sidQuery = (Query) found;
						String lastSid;
						if (sidQuery != null) {
							lastSid = sidQuery.value;
						} else {
							lastSid = null;
						}

						RecorderApiHandler handler = RecorderApiHandler.this;
						if (!Objects.equals(lastSid, response.sid)) {
							Logger.warn(LogAspect.REST, "RecorderApiHandler",
									new StringBuilder("Server returned different SID: lastSid=[")
											.append(lastSid == null ? "null" : lastSid).append("] newSid=[").append(response.sid).append(']')
											.toString());
						}

						// Cached path: the response is kept per record order in the cached session
						// and written to its recording info file, and checkRecordSettings runs
						// with the new sid already in place.
						if (cached) {
							CachedSessionUploader uploader = handler.getCachedSessionUploader();
							Logger.debug(LogAspect.PRIVATE, uploader.logTag, "setInitResponse()");
							CachedSession session = uploader.cachedSession;
							if (session != null) {
								session.responses.put(recordOrder, response);
								session.sid = response.sid;
								FileUtil.saveJson(response.toJson(), FileUtil.sessionRecordingInfoFile(true, session.sessionName, recordOrder));
								session.checkRecordSettings();
							}
						} else {
							// Saved before the session check, so a later initSession can reuse
							// this sid even when no live session is open now.
							SdkPreferences.saveInitResponse(response);
							SessionTracker tracker = handler.getSessionTracker();
							if (tracker.currentSession == null) {
								return;
							}

							String sessionUrl = response.playUrl;
							if (sessionUrl != null) {
								// updateSession runs only when playUrl differs from sentIds[0].
								if (!sessionUrl.equals(tracker.sentIds[0])) {
									tracker.visitorStore.updateSession(sessionUrl, null);
								}

								// readyIds[0] is only updated when a listener exists, so with no
								// listener the same URL is offered again on the next init
								// response.
								if (!sessionUrl.equals(tracker.readyIds[0])) {
									IntegrationListener integrationListener = tracker.integrationListener;
									if (integrationListener != null) {
										integrationListener.onSessionReady(sessionUrl);
										tracker.readyIds[0] = sessionUrl;
									}
								}
							}

							SessionInstance session = tracker.currentSession;
							session.initResponses.put(recordOrder, response);
							session.sid = response.sid;
							// The session now has sid and vid: a referrer saved before is sent.
							handler.updateReferrer();
							FileUtil.writeFile(response.toJson().toString(), FileUtil.sessionRecordingInfoFile(true, session.sessionName, recordOrder));
							// If this record order has already ended (its number is below
							// recordCounter) and its text file exists, its data is uploaded now
							// that the sid is known; for example, recordOrder "0" with
							// recordCounter 2 qualifies. recordOrder must parse as an int.
							if (Integer.parseInt(recordOrder) < session.recordCounter && FileUtil.readFile(FileUtil.sessionTextFile(false, session.sessionName, recordOrder)) != null) {
								ServiceLocator.getUploadApiHandler().uploadRecordingData(session.sessionName, false, recordOrder);
							}

							session.requestMissingRecords();
						}
						return;
					}

					// Reached when rid or sid is missing: cached sessions report an upload error,
					// while live ones post an InitRetryTask with the same record order after four
					// seconds, under the same condition that onRestCallFailed uses.
					RecorderApiHandler handler = RecorderApiHandler.this;
					Logger.warn(LogAspect.PRIVATE, "RecorderApiHandler", "Init rest call failed and trying to fallback!");
					if (cached) {
						handler.getCachedSessionUploader().onUploadError();
					} else if (handler.getSessionTracker().currentSession != null && !handler.getSessionTracker().hasRecordedSessions()) {
						InitRetryTask task = new InitRetryTask(handler, recordOrder);
						new Handler().postDelayed(task, fallbackDelayMs);
					}
				}

			};

			ListenerCallback callback = new ListenerCallback<InitResponse>(listener);

			String body = recorderApi.getConfig().toJson(request);

			ApiRequest apiRequest = new ApiRequest("rec/init/mobile/", body, 0, queries, null, true, null);

			recorderApi.getClient().enqueue(apiRequest, new InitResponseForwarder(callback));
		}
	}
}
