/*
 * Selector event built from a focus event: id, screen name, value and duration are copied, and the
 * elements list gets the element, value and screen name in that order.
 */
package app.analytics.event;

import keyboard.event.FocusEvent;

import app.di.ServiceLocator;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import java.util.List;

public final class SelectorEvent extends Event {
    public SelectorEvent(String type, FocusEvent selector, JSONObject props) {
        super("Selector", props);
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(selector, "selector");
        this.setType(type);
        this.setId(selector.id);
        this.screenName = selector.screenName;
        this.value = selector.value;
        this.duration = selector.duration;
        List elements = this.elements;
        elements.add(selector.element);
        elements.add(selector.value);
        elements.add(selector.screenName);
        // Recomputed here without the base constructor's check for a zero start time.
        this.time = System.currentTimeMillis() - ServiceLocator.getSessionHandler().getSessionStartTime();
    }
}
