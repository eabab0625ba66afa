/*
 * Wraps any Android View as a ScreenshareProducer. from rejects null and returns a ViewProducer
 * that holds the view only weakly. onBind stores the sink, onStart builds a
 * ScreenshareProducerHandler for the view and that sink, onStop stops and drops the handler, and
 * onUnbind clears the sink. Calls are expected in the order bind, start, stop, unbind; starting
 * before bind hands the handler a null sink.
 */
package net.midanex.sdk.internal.view;

import android.view.View;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ViewUtils2;
import net.midanex.sdk.labels.ExceptionFactory;
import com.lanmezo.universal.internal.view.ScreenshareProducerHandler;

/**
 * Factory for {@link net.midanex.sdk.ScreenshareProducer} instances from various Android's views.
 *
 * @see Sink
 */
@Keep
public final class ScreenshareProducerFactory {

    protected static final Logger log = Logger.getLogger(Logger.Category.SCREENSHARE_PRODUCER);

    //region Impl

    private static class ViewProducer implements ScreenshareProducer {

        private Sink.ScreenshareSink sink;
        private boolean started;
        /**
         * The handler exists only between a successful onStart and the next onStop.
         */
        private ScreenshareProducerHandler handler;

        /**
         * A weak reference, so the producer does not keep the view alive; if the view has been
         * collected, onStart logs an error and leaves started false.
         */
        private final WeakReference<View> viewRef;
        private final String who;

        @Override
        public boolean isStarted() {
            return started;
        }

        @Override
        public void onBind(
            final Call call,
            final Sink.ScreenshareSink sink
        ) {

            if(log.isDebugEnabled()) {
                log.debugFormat("onBind() %s", who);
            }

            this.sink = sink;
        }

        @Override
        public void onStart() {

            if(log.isDebugEnabled()) {
                log.debugFormat("onStart() %s", who);
            }

            if(viewRef.get() == null) {

                log.error("[view] reference is null");

                return;
            }

            // started becomes true only once the view is known to still exist.
            started = true;

            handler = new ScreenshareProducerHandler(
                viewRef.get(),
                sink
            );
        }

        @Override
        public void onStop() {

            if(log.isDebugEnabled()) {
                log.debugFormat("onStop() %s", who);
            }

            started = false;

            // The null check covers onStop without a successful onStart, including the case where
            // the view was already gone.
            if(handler != null) {
                handler.stop();
                handler = null;
            }
        }

        @Override
        public void onUnbind() {

            if(log.isDebugEnabled()) {
                log.debugFormat("onUnbind() %s", who);
            }

            sink = null;
        }

        /**
         * Private, so from is the only way to create one and every instance has a non-null view at
         * creation.
         */
        private ViewProducer(final View view) {

            viewRef = new WeakReference<View>(view);
            who = ViewUtils2.describeViewId(view);
        }
    }

    //endregion

    //region API

    /**
     * Create a new {@link net.midanex.sdk.ScreenshareProducer} from a {@link android.view.View}.
     *
     * @param view the view to wrap
     * @return a {@link net.midanex.sdk.ScreenshareProducer} that wraps the <code>view</code>.
     */
    public static ScreenshareProducer from(final View view) {

        // A null view is rejected at creation instead of surfacing later in onStart.
        if(view == null) {
            throw ExceptionFactory.newNullPointer("[view] must not be null");
        }

        return new ViewProducer(view);
    }

    //endregion

}
