/*
 * Holds the mutable state of one recording session: per-kind event lists, timing marks, the server
 * check response, per-record init responses and the current screen. recordView appends a view
 * event for each screen start or stop. When the event configuration allows, it also sends a screen
 * analytics event. The check response gates tracking and recording, and while it is absent both
 * default to enabled, subject to free storage. Records are numbered by recordCounter, and init
 * responses are stored under that number as a string, which hasInitResponse and
 * requestMissingRecords both rely on.
 */
package app.session;

import android.app.Activity;

import api.model.CheckResponse;
import api.model.InitResponse;
import app.di.ServiceLocator;
import app.network.intercept.InterceptedRequest;
import app.overlay.FileUtil;
import app.overlay.JsonHelper;
import app.overlay.RandomStrings;
import app.session.network.connection.ConnectionEvent;
import app.tracking.EventConfig;
import app.analytics.event.ScreenEvent;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import keyboard.event.FocusEvent;
import keyboard.event.GestureEvent;
import keyboard.event.KeyboardEvent;
import keyboard.event.ModesEvent;
import keyboard.event.MultiTouchEvent;
import keyboard.event.OrientationRecord;
import keyboard.event.ScreenViewEvent;
import keyboard.event.ViewClassRecord;
import keyboard.event.ViewEvent;
import keyboard.state.ViewStateProvider;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of all the data that needs to be preserved over the length of a single user session.
 */
public class SessionInstance {

  public ArrayList<ViewEvent> activeViews = new ArrayList<>();
  public ArrayList<FocusEvent> selectors = new ArrayList<>();
  public ArrayList<ViewClassRecord> rageClicks = new ArrayList<>();
  public ArrayList<KeyboardEvent> keyboardEvents = new ArrayList<>();
  public ArrayList<MultiTouchEvent> multitouches = new ArrayList<>();
  public ArrayList<OrientationRecord> orientationEvents = new ArrayList<>();
  public ArrayList<InterceptedRequest> interceptedRequests = new ArrayList<>();
  public ArrayList<ConnectionEvent> connectionEvents = new ArrayList<>();
  public ArrayList<ScreenViewEvent> scrollEvents = new ArrayList<>();
  public ArrayList<ModesEvent> transitionEvents = new ArrayList<>();
  public ArrayList<GestureEvent> gestures = new ArrayList<>();

  /**
   * Weak, so the session does not keep the Activity alive; it may be null or already cleared.
   */
  public WeakReference<Activity> weakActivity = null;

/**
 * 是否结束
 * 默认false没结束
 */
  public boolean isClosing = false;

  public long start = 0;
  public long videoStart = 0;
  public long lastRecordTime = 0;

  public CheckResponse checkResponse;

  /**
   * Keyed by record number as a decimal string, such as "0" or "1".
   */
  public HashMap<String, InitResponse> initResponses = new HashMap<>();

//录像记录次数
  public int recordCounter = 0;
  public boolean isBackgroundSession = false;

  /**
   * Random 18-character name set in the constructor; it locates this session's frame directory and
   * is sent with init requests.
   */
  public String sessionName;

  /**
   * The server's id of this session, from the init response.
   */
  public String sid;

//存储视图开始时间
  public HashMap<String, Long> viewStartTimes = new HashMap<>();

  /**
   * Set only by START events in recordView; closeActiveScreen reads it and sees null if no screen
   * has started yet.
   */
  public String currentScreen = null;
  public ViewType currentScreenType = null;

  public AtomicBoolean isFlushing = new AtomicBoolean(false);

  public SessionInstance(boolean isBackgroundSession) {
    sessionName = RandomStrings.randomString(18);
    this.isBackgroundSession = isBackgroundSession;
  }

/**
 * 记录使用时间
 */
  public void recordView(
      String name,
      ViewType type,
      ViewState state,
      boolean recordOnlySelector
  ) {
    long timestamp = System.currentTimeMillis();
    // -1 marks an unknown duration: always for START, and for other states when no nonzero start
    // time is stored for the name.
    long duration = -1;
    if (state != ViewState.START) {
      long d = 0;
      try {
        // Unboxing a missing entry throws NullPointerException, which is caught so d stays 0.
        // Example: a start stored at 1000 and this event at 4500 give a duration of 3500.
        d = viewStartTimes.get(name);
      } catch (NullPointerException e) {
        //if wasn't there, it should be 0
      }

      if (d != 0) {
        duration = timestamp - d;
      }
    }

    // save time when acitvate appeared
    if (state == ViewState.START) {
      // Remembered so a later non-START event for the same name can compute its duration; a
      // repeated START restarts the clock.
      viewStartTimes.put(name,timestamp);
      currentScreen = name;
      currentScreenType = type;
    }

    // random salt of the event
    StringBuilder salt = new StringBuilder();
    Random random = new Random();
    // The alphabet has 64 characters and nextFloat is below 1, so the index runs from 0 to 63 and
    // stays in range.
    while (salt.length() < 10) {
      salt.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz"
          .charAt((int) (random.nextFloat() * 64)));
    }

    // record the event
    ViewEvent e = new ViewEvent(
        timestamp,
        // name
        name,
        type,
        state,
        // duration
        duration,
        salt.toString()
    );


    // Added before the tracking check, so the view event is stored even when no analytics event is
    // sent.
    activeViews.add(e);

/**
 * EventConfig 事件配置
 * 检查跟踪选项, true 时记录屏幕转换事件, false 不记录
 */
    EventConfig eventConfig = ServiceLocator.getEventConfig();


    // The mode checked is FULL_TRACKING when recordOnlySelector is true and
    // IGNORE_NAVIGATION_INTERACTION when it is false; if that mode is disabled, nothing more is
    // sent.
    if (!eventConfig.isEnabled(recordOnlySelector ? EventTrackingMode.FULL_TRACKING : EventTrackingMode.IGNORE_NAVIGATION_INTERACTION)) {
      return;
    }

    JSONObject type_obj = new JSONObject();
        try {
          // A JSONException is ignored here, which leaves type_obj without the type key.
          type_obj.put("type", type.getCode());
        } catch (JSONException ignored) {
        }

    // 捕获视图
    JSONObject[] objects = new JSONObject[2];
    objects[0] = type_obj;
    objects[1] = eventConfig.getCommonProperties();
    JSONObject obj = JsonHelper.mergeMaps(CollectionsKt.listOf(objects), false);
    // Shares the view event's id; START sends "url" and every other state sends "url_exit".
    eventConfig.addEvent(new ScreenEvent(e.id, name, duration, state == ViewState.START ? "url" : "url_exit", obj));
  }
/**
 * 检查该记录是否已有初始化响应
 */
  public boolean hasInitResponse(int counter) {
    // Needs both a check response and an init response stored under the record number as a string.
    return checkResponse != null && initResponses.get(String.valueOf(counter)) != null;
  }


/**
 * 获取状态 
 */
  public boolean isTrackingEnabled() {
    boolean analyticsEnabled;
    // With no check response yet, analytics defaults to enabled; once there is one, its analytics
    // part must be present and ok.
    if (checkResponse != null) analyticsEnabled = checkResponse.analytics != null && checkResponse.analytics.ok;
    else analyticsEnabled = true;

    // Short-circuits, so the attempt to free space runs only when analytics is enabled.
    return analyticsEnabled && FileUtil.tryToFreeSpaceForWrite();
  }

  public boolean isReadyToRecord() {
    boolean isRecordingResponseEnabled;

    if (checkResponse == null) {
      isRecordingResponseEnabled = true;
    } else {
      isRecordingResponseEnabled = checkResponse.isRecording();
    }

    // Each later condition is evaluated only if the earlier ones pass.
    return isRecordingResponseEnabled && FileUtil.tryToFreeSpaceForWrite() && ViewStateProvider.getState(1) != null;
  }

  /**
   * True when the current record has captured frames or recorded any interaction, view or request;
   * the state timelines (keyboard, connection, orientation, modes) carried over from the previous
   * record do not count.
   */
  public boolean hasRecordData() {
    // listFiles returns null when the path is not a readable directory, and that counts as no
    // frames.
    File[] frames = FileUtil.videoImagesFile(true, false, sessionName, String.valueOf(recordCounter)).listFiles();
    return (frames != null && frames.length > 0) || !activeViews.isEmpty() || !selectors.isEmpty()
        || !rageClicks.isEmpty() || !multitouches.isEmpty() || !gestures.isEmpty()
        || !interceptedRequests.isEmpty() || !scrollEvents.isEmpty();
  }

  /**
   * Closes the open screen's view at a record boundary: a STOP view event with the time spent on it
   * so far. The screen stays open, so no analytics event is sent and its start time is kept.
   */
  public void closeActiveScreen() {
    long timestamp = System.currentTimeMillis();
    Long startTime = viewStartTimes.get(currentScreen);
    // Example: a screen started at 2000 and closed at 9000 gives 7000; a missing start or a null
    // currentScreen gives -1.
    long duration = startTime != null && startTime != 0 ? timestamp - startTime : -1;
    activeViews.add(new ViewEvent(timestamp, currentScreen, currentScreenType, ViewState.STOP, duration,
        RandomStrings.randomString(10)));
  }

  public final void requestMissingRecords() {
    // Requests init only for the lowest record number from 0 through recordCounter that lacks a
    // response, then returns. Example: counter 2 with responses for "0" and "2" requests "1"; if
    // all are present, nothing is sent.
    for (int i = 0; i <= recordCounter; i++) {
      String nextRecordNumber = String.valueOf(i);
        if (initResponses.get(nextRecordNumber) == null) {
          ServiceLocator.getRecorderApiHandler().initSession(false, sessionName, nextRecordNumber);
          return;
        }
    }
  }

  @Override
  public String toString() {
    // connectionEvents, scrollEvents and transitionEvents are among the fields left out.
    return "SessionInstance{" +
        "activeViews=" + activeViews +
        ", selectors=" + selectors +
        ", rage_clicks=" + rageClicks +
        ", keyboard_events" + keyboardEvents +
        ", multitouches=" + multitouches +
        ", orientation_events=" + orientationEvents +
        ", intercepted_Requests=" + interceptedRequests +
        ", gestures=" + gestures +
        ", weakActivity=" + weakActivity +
        ", sessionName='" + sessionName + '\'' +
        ", start=" + start +
        ", videoStart=" + videoStart +
        ", checkResponse=" + checkResponse +
        ", initResponses=" + initResponses +
        ", isClosing=" + isClosing +
        ", recordCounter=" + recordCounter +
        ", isBackgroundSession=" + isBackgroundSession +
        '}';
  }
}
