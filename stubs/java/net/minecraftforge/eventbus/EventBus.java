// Stand-in for Forge's EventBus implementation: listeners by event type, priority order, cancelation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final AtomicLong ORDER = new AtomicLong();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** One listener. type == null: type unknown (a lambda from addListener), found out on delivery. */
    private static final class Listener {
        final Class<?> type;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> consumer;
        final Object owner;
        final long order = ORDER.incrementAndGet();
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> consumer, Object owner) {
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.consumer = consumer;
            this.owner = owner;
        }
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            // Non-public methods are registered too, through setAccessible; Forge's bus only picks
            // up public @SubscribeEvent methods.
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
                }
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                listeners.add(new Listener(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(),
                        e -> invokeMethod(m, receiver, e), target));
            }
        }
    }

    private static void invokeMethod(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // The lambda's event type stays unknown here and is learned during delivery; Forge
        // resolves it when the listener is added and refuses one it cannot resolve.
        listeners.add(new Listener(null, priority, false, (Consumer<Event>) consumer, consumer));
    }

    /** Removes every listener registered from the given object or class (or the given addListener consumer). */
    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener l : listeners) {
            if (l.type == null ? !Boolean.FALSE.equals(l.accepts.get(event.getClass())) : l.type.isInstance(event)) matching.add(l);
        }
        matching.sort(Comparator.<Listener>comparingInt(l -> l.priority.ordinal()).thenComparingLong(l -> l.order));
        for (Listener l : matching) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                l.consumer.accept(event);
            } else {
                deliverUntyped(l, event);
            }
        }
        return event.isCanceled();
    }

    /**
     * A lambda listener's event type cannot be read by reflection: it gets every event, and a ClassCastException
     * thrown by the lambda's own cast (top frame in the lambda class, or here when that frame is hidden) means
     * "not this event type"; the answer is remembered per event class. Any other exception is rethrown.
     */
    private static void deliverUntyped(Listener l, Event event) {
        try {
            invokeListener(l.consumer, event);
            l.accepts.putIfAbsent(event.getClass(), Boolean.TRUE);
        } catch (ClassCastException ex) {
            StackTraceElement[] st = ex.getStackTrace();
            String top = st.length == 0 ? "" : st[0].getClassName();
            String lambdaCls = l.consumer.getClass().getName();
            int cut = lambdaCls.indexOf("$$Lambda");
            String lambdaPrefix = cut >= 0 ? lambdaCls.substring(0, cut + 8) : lambdaCls;
            boolean ownCast = top.startsWith(lambdaPrefix)
                    || (top.equals(EventBus.class.getName()) && st[0].getMethodName().equals("invokeListener"));
            if (!ownCast || Boolean.TRUE.equals(l.accepts.get(event.getClass()))) throw ex;
            l.accepts.put(event.getClass(), Boolean.FALSE);
        }
    }

    private static void invokeListener(Consumer<Event> consumer, Event event) {
        consumer.accept(event);
    }
}
