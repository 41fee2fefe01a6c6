/*
 * Keeps handlers in a map of concurrent maps, each handler pointing to the executor it runs on.
 * subscribe locks the registry and adds the handler under the single key Event.class with the
 * inline default executor. Subscribing the same handler again only replaces its entry.
 */
package app.tasks;

import app.events.Publisher;
import app.events.Subscriber;
import app.threads.InlineDispatcher;
import events.Event;
import events.EventHandler;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ListenerRegistry implements Subscriber, Publisher {
  public final HashMap handlersByType;
  public ArrayDeque pendingEvents;
  public final InlineDispatcher defaultExecutor;

  public ListenerRegistry() {
    InlineDispatcher executor = InlineDispatcher.INSTANCE;
    this.handlersByType = new HashMap<>();
    this.pendingEvents = new ArrayDeque<>();
    this.defaultExecutor = executor;
  }

  public final void subscribe(EventHandler handler) {
    InlineDispatcher executor = this.defaultExecutor;
    synchronized (this) {
      executor.getClass();
      if (!this.handlersByType.containsKey(Event.class)) {
        this.handlersByType.put(Event.class, new ConcurrentHashMap<>());
      }

      ((ConcurrentHashMap) this.handlersByType.get(Event.class)).put(handler, executor);
    }
  }
}
