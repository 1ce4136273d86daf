package com.smartlook.sdk.smartlook;

import android.app.Activity;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingModeOption;

import java.util.Collections;
import java.util.List;

/**
 * Public entry types of the SDK: the options an app sets it up with.
 */
public final class Smartlook {

    private Smartlook() {
    }

    /**
     * Collects the setup options; {@link #build()} gives the immutable {@link SetupOptions}.
     */
    public static final class SetupOptionsBuilder {
        private final String apiKey;
        private boolean adaptiveFramerateEnabled = true;
        /**
         * Null means no frame rate was set; unlike the other options it has no default value.
         */
        private Integer fps = null;
        private boolean startNewSession = false;
        private boolean startNewSessionAndUser = false;

        /**
         * The key is stored as given; nothing here checks it for null or format.
         */
        public SetupOptionsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public SetupOptionsBuilder useAdaptiveFramerate(boolean enabled) {
            this.adaptiveFramerateEnabled = enabled;
            return this;
        }

        public SetupOptionsBuilder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        /**
         * Independent of startNewSessionAndUser: both flags can be set and build passes both on.
         */
        public SetupOptionsBuilder startNewSession() {
            this.startNewSession = true;
            return this;
        }

        public SetupOptionsBuilder startNewSessionAndUser() {
            this.startNewSessionAndUser = true;
            return this;
        }

        /**
         * Each call makes a new options object from the current values, so the builder can be
         * changed and built again.
         */
        public SetupOptions build() {
            return new SetupOptions(apiKey, adaptiveFramerateEnabled, fps, startNewSession, startNewSessionAndUser);
        }
    }

    /**
     * Immutable setup options. The values no builder method sets keep their defaults: no activity, default
     * crash tracking, no explicit rendering mode, no tracking modes (full tracking), experimental off.
     */
    public static final class SetupOptions {
        public final String smartlookAPIKey;
        public final boolean adaptiveFramerateEnabled;
        public final Integer fps;
        public final boolean startNewSession;
        public final boolean startNewSessionAndUser;
        /**
         * These fields are initialised here and never assigned by the constructor, so every
         * options object carries exactly these values.
         */
        public final List<EventTrackingMode> eventTrackingModes = Collections.emptyList();
        public final boolean experimental = false;
        public final RenderingMode renderingMode = null;
        public final RenderingModeOption renderingModeOption = null;
        public final CrashTrackingMode crashTrackingMode = CrashTrackingMode.DEFAULT;
        public final Activity activity = null;

        SetupOptions(String smartlookAPIKey, boolean adaptiveFramerateEnabled, Integer fps,
                     boolean startNewSession, boolean startNewSessionAndUser) {
            this.smartlookAPIKey = smartlookAPIKey;
            this.adaptiveFramerateEnabled = adaptiveFramerateEnabled;
            this.fps = fps;
            this.startNewSession = startNewSession;
            this.startNewSessionAndUser = startNewSessionAndUser;
        }
    }
}
