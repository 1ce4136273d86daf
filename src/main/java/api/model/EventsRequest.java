/*
 * Wraps a list of Event objects sent together in one events request. Equality and hashing delegate
 * to the list, so two requests are equal when their lists hold equal events in the same order.
 */
package api.model;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import app.util.Strings;
import app.analytics.event.Event;

public final class EventsRequest {
  /**
   * Public and reassignable. A null list is allowed by equals, hashCode and toString.
   */
  public ArrayList<Event> events;

  public EventsRequest(ArrayList<Event> events) {
    this.events = events;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof EventsRequest))
      return false;
    EventsRequest that = (EventsRequest) o;
    return Intrinsics.areEqual(events, that.events);
  }

  @Override
  public int hashCode() {
    return events != null ? events.hashCode() : 0;
  }

  @Override
  public String toString() {
    return Strings.startBuilder("EventsRequest(events=").append(events).append(")").toString();
  }
}
