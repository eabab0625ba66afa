/*
 * Routes posted events to the public methods annotated with Subscribe on registered listeners.
 * Register scans the listener's class once by reflection and files one Subscriber per method under
 * that method's single parameter type. Post looks up subscribers by the event's exact runtime
 * class, wraps each pairing in a pooled PendingPost and sends it as a Message to one of two
 * handlers, chosen by the method's thread mode. The handler invokes the method later, recycles the
 * post and re-posts a failure as an ExceptionEvent. An event with no subscribers becomes a
 * DeadEvent if anything listens for those. Registration state is guarded by the bus's own monitor,
 * and each subscriber set also by its own monitor.
 */
package net.midanex.sdk.eventbus;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.SynchronizedPool;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;

public final class EventBus
{

	private static final Logger logger = Logger.getLogger(Logger.Category.EVENT_BUS);
	/**
	 * Static, so it is shared by every bus instance. It is keyed by a listener's runtime class, so
	 * a subclass gets its own scan and entry.
	 */
	private static final Map<Class<?>, Set<Method>> subscriberMethodsCache =

			Collections.synchronizedMap(new HashMap<Class<?>, Set<Method>>());
	/**
	 * Handles MAIN-mode deliveries on the looper passed to the constructor, which need not be the
	 * main looper.
	 */
	private final EventHandler mainPoster;
	/**
	 * Each bus starts its own background HandlerThread for BACKGROUND-mode deliveries.
	 */
	private final EventHandler backgroundPoster;
	private final Set<Object> listeners = Collections.synchronizedSet(new HashSet<Object>());
	/**
	 * Maps each registered listener to the method set taken from the class cache.
	 */
	private final Map<Object, Set<Method>> listenerMethods =
			Collections.synchronizedMap(new HashMap<Object, Set<Method>>());
	/**
	 * Keyed by a subscriber method's exact parameter type. Each value is a LinkedHashSet, locked
	 * on itself whenever it is changed or iterated.
	 */
	private final Map<Class<?>, Set<Subscriber>> subscriptionsByType =
			Collections.synchronizedMap(new HashMap<Class<?>, Set<Subscriber>>());

	/**
	 * MAIN deliveries run on the given looper; BACKGROUND deliveries run on a thread this
	 * constructor starts.
	 */
	public EventBus(final Looper looper)
	{
		mainPoster = new EventHandler(looper);
		backgroundPoster = createPoster(Subscribe.ThreadMode.BACKGROUND);
	}

	/**
	 * Subscriber equality covers target, method and thread mode, so adding the same pairing twice
	 * leaves one entry.
	 */
	private synchronized void addSubscription(final Class<?> eventType, final Object target, final Method method)
	{
		final Set<Subscriber> subscribers = getSubscriptions(eventType);
		synchronized(subscribers)
		{
			subscribers.add(new Subscriber(target, method));
		}
	}

	/**
	 * Creates and stores an empty set on a miss, so a lookup for any type, even from post or
	 * unregister, leaves an entry behind.
	 */
	private synchronized Set<Subscriber> getSubscriptions(final Class<?> eventType)
	{
		Set<Subscriber> subscriptions = subscriptionsByType.get(eventType);
		if(subscriptions == null)
		{
			// Insertion order is the order in which post queues deliveries.
			subscriptions = new LinkedHashSet<Subscriber>();
			subscriptionsByType.put(eventType, subscriptions);
		}
		return subscriptions;
	}

	/**
	 * Scans the object for any event receiver methods. Does not invoke or notify any method. The result is cached per
	 * class.
	 *
	 * @param target the event receiver instance.
	 * @return a set of method objects that can be used to register or unregister.
	 * @throws IllegalArgumentException out of spec exception.
	 */
	private static synchronized Set<Method> findSubscriberMethods(
			final Object target) throws IllegalArgumentException
	{
		final Class<?> clazz = target.getClass();
		final Set<Method> cachedMethods = subscriberMethodsCache.get(clazz);
		if(cachedMethods != null)
		{
			return cachedMethods;
		}
		final Set<Method> methods = Collections.synchronizedSet(new HashSet<Method>());
		// getMethods returns public methods, inherited ones included, so annotated methods of
		// superclasses are found too.
		final Method[] declaredMethods = clazz.getMethods();
		for(final Method method : declaredMethods)
		{
			// Bridge methods are skipped so that a generic override is not registered a second
			// time under its erased parameter type.
			if(method.isAnnotationPresent(Subscribe.class) && !method.isBridge())
			{
				final String fullName = method.toString();
				// method must have exactly one parameter:
				if(method.getParameterTypes().length != 1)
				{
					throw new IllegalArgumentException(
							"@Event methods must have exactly one argument: " + fullName);
				}
				// Post matches on the concrete runtime class of an event, so an abstract parameter
				// type could never match. Interfaces also report abstract and are rejected here.
				if(Modifier.isAbstract(method.getParameterTypes()[0].getModifiers()))
				{
					throw new IllegalArgumentException(
							"@Event methods parameter must be a concrete subclass of Event: " + fullName);
				}
				// method must be declared as public:
				if(!Modifier.isPublic(method.getModifiers()))
				{
					throw new IllegalArgumentException("@Event methods must be declared as public: " + fullName);
				}
				// Both void and boolean returns are accepted; deliver ignores the returned value.
				if(!void.class.equals(method.getReturnType()) && !boolean.class.equals(method.getReturnType()))
				{
					throw new IllegalArgumentException("@Event methods return type must be void: " + fullName);
				}
				methods.add(method);
			}
		}
		// The method is static synchronized, so each class is scanned at most once, even when
		// several threads register at the same time.
		subscriberMethodsCache.put(clazz, methods);
		return methods;
	}

	/**
	 * These helpers append box-drawing prefixes so that a post or registration is logged as one
	 * multi-line tree.
	 */
	private static void appendNoSubscriber(final StringBuilder stringBuilder)
	{
		stringBuilder.append('\n').append('\u2514').append('\u2500').append('\u2500').append(
				"No @Event annotated method found");
	}

	private static void appendSubscriber(
			final StringBuilder stringBuilder, final boolean lastSubscriber, final Subscriber subscriber)
	{
		final Object target = subscriber.target.get();
		stringBuilder.append('\n').append(lastSubscriber ? '\u2514' : '\u251C').append('\u2500').append('\u2500').append(
				target != null ? target.getClass().getSimpleName() : "null").append(".").append(
				subscriber.method.getName()).append("()");
	}

	private static void appendFinalMessage(final StringBuilder stringBuilder, final String message)
	{
		stringBuilder.append('\n').append('\u2514').append('\u2500').append(message);
	}

	private static void appendIndentedMessage(final StringBuilder stringBuilder, final String message)
	{
		stringBuilder.append('\n').append('\u2514').append('\u2500').append('\u2500').append(message);
	}

	/**
	 * The bracketed time is queue latency. A post obtained at 1000 ms and delivered at 1012 ms
	 * shows [12ms].
	 */
	private String describeDelivery(final PendingPost post, final Subscriber subscriber, final Object event)
	{
		final Object target = subscriber.target.get();
		return String.format(
				Locale.getDefault(), "✉→ %s.%s(%s@%s) [%s] [%dms]",
				target != null ? target.getClass().getSimpleName() : "null", subscriber.method.getName(),
				event.getClass().getSimpleName(),
				Integer.toHexString(event.hashCode()),
				subscriber.threadMode,
				SystemClock.elapsedRealtime() - post.timestamp);
	}

	/**
	 * For a DeadEvent, the wrapped event's class and identity-style hash are shown inside angle
	 * brackets.
	 */
	private static StringBuilder describePost(final Object event)
	{
		// The char is concatenated with an empty string so that StringBuilder(String) is chosen. A
		// bare char would widen to int and pick the capacity constructor.
		final StringBuilder stringBuilder = new StringBuilder('\u250C' + "").append('\u2500').append("post(").append(
				event.getClass().getName());
		if(event instanceof DeadEvent)
		{
			final Object deadEvent = ((DeadEvent) event).getEvent();
			stringBuilder.append("<").append(deadEvent.getClass().getName()).append("@").append(
					Integer.toHexString(deadEvent.hashCode())).append(">");
		}
		return stringBuilder.append("@").append(Integer.toHexString(event.hashCode())).append(')');
	}

	private static void appendMethod(
			final StringBuilder stringBuilder, final boolean lastMethod, final Method localMethod,
			final Class<?> parameterType)
	{
		stringBuilder.append('\n').append(lastMethod ? '\u2514' : '\u251C').append('\u2500').append('\u2500').append(
				localMethod.getName()).append('(').append(parameterType.getName()).append(')');
	}

	private static StringBuilder describeRegistration(final Object listener, final boolean register)
	{
		return new StringBuilder('\u250C' + "").append('\u2500').append(register ? "register(" : "unregister(").append(
				listener.toString()).append(")");
	}

	/**
	 * BACKGROUND starts a new HandlerThread and binds to its looper; MAIN and any other mode bind
	 * to the main looper.
	 */
	private EventHandler createPoster(final Subscribe.ThreadMode background)
	{
		switch(background)
		{
			case BACKGROUND:
			{
				final HandlerThread handlerThread = new HandlerThread("event-bus-bg");
				handlerThread.start();
				return new EventHandler(handlerThread.getLooper());
			}
			default:
			case MAIN:
			{
				return new EventHandler(Looper.getMainLooper());
			}
		}
	}

	/**
	 * Builds a fresh Subscriber only to find the stored one through equals and hashCode.
	 */
	private synchronized void removeSubscription(
			final Class<?> eventType, final Object target, final Method method)
	{
		final Set<Subscriber> subscribers = getSubscriptions(eventType);
		synchronized(subscribers)
		{
			subscribers.remove(new Subscriber(target, method));
		}
	}

	/**
	 * Dispatch is asynchronous: post returns once the messages are queued, before any subscriber
	 * runs. Only subscribers of the event's exact class are reached, not those of its supertypes.
	 */
	public synchronized <T> void post(final T event)
	{
		if(event == null)
		{
			throw new NullPointerException("[event] must not be null");
		}
		Class<?> eventClass = event.getClass();
		if(Modifier.isAbstract(eventClass.getModifiers()))
		{
			throw new IllegalArgumentException("[event] must be a concrete subclass of Event");
		}
		final String eventName = eventClass.getName();
		final StringBuilder stringBuilder;
		if(logger.isDebugEnabled())
		{
			stringBuilder = describePost(event);
		}
		else
		{
			stringBuilder = null;
		}
		final Set<Subscriber> subscribers = getSubscriptions(eventClass);
		synchronized(subscribers)
		{
			// With no subscribers there are three cases. A DeadEvent is only logged, so it is
			// never wrapped again. An ExceptionEvent around a DeadEvent is only logged. Anything
			// else is wrapped in a DeadEvent.
			if(subscribers.isEmpty())
			{
				if(event instanceof DeadEvent)
				{
					if(stringBuilder != null)
					{
						appendFinalMessage(stringBuilder, "Dead event ignored!");
						logger.debug(stringBuilder.toString());
					}
				}
				else
				{
					if(!(event instanceof ExceptionEvent && ((ExceptionEvent) event).getEvent() instanceof DeadEvent))
					{
						if(stringBuilder != null)
						{
							appendFinalMessage(stringBuilder, "Dead event detected!");
							logger.debug(stringBuilder.toString());
						}
						// Skipping the wrap when nobody listens for DeadEvent saves a nested post
						// that would only log. The nested post re-enters this synchronized method
						// on the same thread, which Java's reentrant monitor allows.
						if(!getSubscriptions(DeadEvent.class).isEmpty())
						{
							post(new DeadEvent<Object>(event));
						}
					}
					else
					{
						if(stringBuilder != null)
						{
							appendFinalMessage(stringBuilder, "Dead event Exception thrown!");
							logger.debug(stringBuilder.toString());
						}
					}
				}
				return;
			}
			// The running index marks the last subscriber for the closing log branch. With three
			// subscribers the indices are 1, 2 and 3, and only the third equals size.
			final int size = subscribers.size();
			int subscriberIndex = 0;
			for(final Subscriber subscriber : subscribers)
			{
				if(stringBuilder != null)
				{
					appendSubscriber(stringBuilder, ++subscriberIndex == size, subscriber);
				}
				final Message message = Message.obtain();
				// Asynchronous messages are not held back by a looper's synchronization barriers.
				// The call exists only from API 22.
				if(Build.VERSION.SDK_INT >= 22)
				{
					message.setAsynchronous(true);
				}
				message.obj = PendingPost.obtain(subscriber, event);
				// Any mode other than BACKGROUND is delivered on mainPoster.
				switch(subscriber.threadMode)
				{
					default:
					case MAIN:
					{
						message.setTarget(mainPoster);
						break;
					}
					case BACKGROUND:
					{
						message.setTarget(backgroundPoster);
						break;
					}
				}
				// Each handler receives its messages in set insertion order, which is registration
				// order.
				message.sendToTarget();
			}
		}
		if(stringBuilder != null)
		{
			logger.debug(stringBuilder.toString());
		}
	}

	/**
	 * Duplicate registration is only logged as a warning. An invalid subscriber method makes the
	 * scan throw before the listener is recorded, so nothing is half-registered.
	 */
	public synchronized <T> void register(final T listener)
	{
		if(listener == null)
		{
			throw new NullPointerException("[listener] must not be null");
		}
		final StringBuilder stringBuilder = describeRegistration(listener, true);
		// Duplicates are found by the listener's equals and hashCode. listeners and
		// listenerMethods hold the listener strongly until unregister, while Subscriber holds it
		// weakly.
		if(listeners.contains(listener))
		{
			if(logger.isWarnEnabled())
			{
				appendIndentedMessage(stringBuilder, "already registered");
				logger.warn(stringBuilder.toString());
			}
			return;
		}
		final Set<Method> methods = findSubscriberMethods(listener);
		listeners.add(listener);
		listenerMethods.put(listener, methods);
		int methodIndex = 0;
		final int size = methods.size();
		for(final Method localMethod : methods)
		{
			final Class<?> parameterType = localMethod.getParameterTypes()[0];
			if(logger.isDebugEnabled())
			{
				appendMethod(stringBuilder, ++methodIndex == size, localMethod, parameterType);
			}
			addSubscription(parameterType, listener, localMethod);
		}
		if(logger.isDebugEnabled())
		{
			if(methods.isEmpty())
			{
				appendNoSubscriber(stringBuilder);
			}
			logger.debug(stringBuilder.toString());
		}
	}

	/**
	 * Reuses the cached method set to remove exactly the Subscriber entries that register added
	 * for this listener.
	 */
	public synchronized <T> void unregister(final T listener)
	{
		if(listener == null)
		{
			throw new NullPointerException("[listener] must not be null");
		}
		StringBuilder stringBuilder = describeRegistration(listener, false);
		if(!listeners.contains(listener))
		{
			if(logger.isWarnEnabled())
			{
				appendIndentedMessage(stringBuilder, "not registered yet");
				logger.warn(stringBuilder.toString());
			}
			return;
		}
		final Set<Method> methods = findSubscriberMethods(listener);
		listeners.remove(listener);
		listenerMethods.remove(listener);
		int methodIndex = 0;
		final int size = methods.size();
		for(final Method localMethod : methods)
		{
			final Class<?> parameterType = localMethod.getParameterTypes()[0];
			if(logger.isDebugEnabled())
			{
				appendMethod(stringBuilder, ++methodIndex == size, localMethod, parameterType);
			}
			removeSubscription(parameterType, listener, localMethod);
		}
		if(logger.isDebugEnabled())
		{
			if(methods.isEmpty())
			{
				appendNoSubscriber(stringBuilder);
			}
			logger.debug(stringBuilder.toString());
		}
	}

	/**
	 * Carries one subscriber–event pairing through the message queue. Instances are reused from a
	 * static pool to avoid an allocation per delivery.
	 */
	private static final class PendingPost
	{

		private static final SynchronizedPool<PendingPost> pool = new SynchronizedPool<PendingPost>(20);
		private Subscriber subscriber;
		private Object event;
		private long timestamp;

		private PendingPost(Subscriber subscriber, Object event, final long timestamp)
		{
			this.subscriber = subscriber;
			this.event = event;
			this.timestamp = timestamp;
		}

		/**
		 * The timestamp is taken at post time, and describeDelivery measures queue latency from
		 * it.
		 */
		static PendingPost obtain(Subscriber subscriber, Object event)
		{
			final long timestamp = SystemClock.elapsedRealtime();
			final PendingPost pendingPost = pool.acquire();
			if(pendingPost != null)
			{
				pendingPost.subscriber = subscriber;
				pendingPost.event = event;
				pendingPost.timestamp = timestamp;
				return pendingPost;
			}
			return new PendingPost(subscriber, event, timestamp);
		}

		/**
		 * Clears the references before pooling so that an idle pooled post keeps no event or
		 * listener reachable. The instance must not be read after this call.
		 */
		void recycle()
		{
			subscriber = null;
			event = null;
			timestamp = 0;
			pool.release(this);
		}

	}

	private static final class Subscriber
	{

		/**
		 * Held weakly, so a subscription alone does not keep a listener alive.
		 */
		private final WeakReference<Object> target;
		private final Method method;
		private final Subscribe.ThreadMode threadMode;
		/**
		 * Computed once, while the target is certainly reachable, so the hash stays the same after
		 * the weak reference clears. It equals ((target.hashCode() * 31) + method.hashCode()) * 31
		 * + threadMode.hashCode().
		 */
		private final int hash;

		Subscriber(final Object target, final Method method)
		{
			this.target = new WeakReference<Object>(target);
			this.method = method;
			// A public method of a class that is not public (an anonymous subscriber) is invoked
			// as on Android's runtime, which does not check the class's access.
			method.setAccessible(true);
			// Only methods that findSubscriberMethods accepted reach here, so the annotation is
			// present.
			this.threadMode = method.getAnnotation(Subscribe.class).thread();
			this.hash = (((target.hashCode() * 31) + method.hashCode()) * 31) + threadMode.hashCode();
		}

		/**
		 * If the target has been collected, the call is logged and skipped rather than thrown.
		 */
		void deliver(final Object event) throws InvocationTargetException, IllegalAccessException
		{
			final Object target = this.target.get();
			if(target == null)
			{
				logger.errorFormat(
						"Unable to invoke [%s], the target was GC'ed...", method.toGenericString());
				return;
			}
			// An exception thrown by the subscriber arrives wrapped in InvocationTargetException.
			method.invoke(target, event);
		}

		@Override
		public boolean equals(final Object obj)
		{
			if(this == obj)
			{
				return true;
			}
			// An exact class comparison, so no subclass instance is ever equal.
			if(obj != null && Subscriber.class == obj.getClass())
			{
				final Subscriber that = (Subscriber) obj;
				final Object thisTarget = target.get();
				// Once this target has been collected the test fails, so such a Subscriber equals
				// only itself.
				return thisTarget != null && thisTarget.equals(that.target.get()) && method.equals(that.method) &&
						threadMode == that.threadMode;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

	}

	/**
	 * An inner, non-static class, so that deliverPost can post back to the owning bus.
	 */
	private final class EventHandler extends Handler
	{

		private void deliverPost(final PendingPost pendingPost)
		{
			final Object event = pendingPost.event;
			final Subscriber subscriber = pendingPost.subscriber;
			// Guards against a recycled post, whose fields have been cleared to null.
			if(event == null || subscriber == null)
			{
				return;
			}
			final boolean debugEnabled = logger.isDebugEnabled();
			if(debugEnabled)
			{
				logger.debug(describeDelivery(pendingPost, subscriber, event));
			}
			try
			{
				subscriber.deliver(event);
			}
			catch(Exception e1)
			{

				// For InvocationTargetException the cause is the subscriber's own exception. For
				// IllegalAccessException it can be null.
				logger.errorWithCause("Exception detected while invoking the Event receiver method!", e1.getCause());
				// A failing ExceptionEvent handler is not wrapped again, which prevents an endless
				// chain of ExceptionEvents.
				if(event instanceof ExceptionEvent)
				{
					logger.info("ExceptionEvent throws an Error, do not re-create an ExceptionEvent...");
				}
				else
				{
					// This runs on the handler's thread and re-enters post, which locks the bus.
					EventBus.this.post(new ExceptionEvent<Exception, Object>(e1, event, subscriber.method, subscriber.target.get()));
				}
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			final Object message = msg.obj;
			if(message instanceof PendingPost)
			{
				final PendingPost pendingPost = (PendingPost) message;
				deliverPost(pendingPost);
				// Recycling comes after deliverPost returns, so the fields stay valid during any
				// nested post of an ExceptionEvent.
				pendingPost.recycle();
			}
		}

		private EventHandler(Looper looper)
		{
			super(looper);
		}

	}

}
