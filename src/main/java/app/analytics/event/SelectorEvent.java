package app.analytics.event;

import keyboard.event.FocusEvent;

import app.core.ServiceLocator;

import l.j.b.d_2;

import org.json.JSONObject;

import java.util.List;

public final class SelectorEvent extends Event {
    public SelectorEvent(String type, FocusEvent selector, JSONObject props) {
        super("Selector", props);
        d_2.d(type, "type");
        d_2.d(selector, "selector");
        this.setType(type);
        this.setId(selector.id);
        this.screenName = selector.screenName;
        this.value = selector.value;
        this.duration = selector.duration;
        // Elements is always the list created by the base constructor, so the three entries appear
        // in the order element, value, screen name.
        List elements = this.elements;
        elements.add(selector.element);
        elements.add(selector.value);
        elements.add(selector.screenName);
        // No zero session start guard here, unlike the base constructor.
        this.time = System.currentTimeMillis() - ServiceLocator.INSTANCE.sessionHandler().startTimestamp();
    }
}
