/*
 * Keeps the stacking order of three views in their FrameLayout in line with which video is full
 * screen: the large consumer video view, the consumer thumbnail container and the producer
 * wrapper. A FrameLayout draws later children above earlier ones, so each constant names the three
 * views from bottom to top. applyOrder reads the current order from child indices, compares it
 * with the one CallLayoutHelper calls for, and moves views only when the two differ.
 */
package com.lanmezo.universal.internal.ui;

import android.widget.FrameLayout;

import com.lanmezo.universal.internal.call.CallLayoutHelper;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.m.CallContext;

import net.midanex.sdk.Call;

public enum ThumbnailOrder {

    CONSUMER_THUMBNAILS_PRODUCER,
    PRODUCER_THUMBNAILS_CONSUMER;

    private static ThumbnailOrder currentOrder(FrameLayout surfaceViewParent, MyVideoConsumerView myVideoConsumerView,
                                               MyVideoConsumerThumbnailContainer consumerThumbnailContainer,
                                               MyVideoProducerWrapper myVideoProducerWrapper) {
        final int myVideoConsumerViewIndex = surfaceViewParent.indexOfChild(myVideoConsumerView);
        final int thumbnailContainerIndex = surfaceViewParent.indexOfChild(consumerThumbnailContainer);
        final int myVideoProducerWrapperIndex = surfaceViewParent.indexOfChild(myVideoProducerWrapper);

        // Any other arrangement, including a view missing from the parent with index -1, counts as
        // PRODUCER_THUMBNAILS_CONSUMER.
        final boolean consumerBigAndThumbnailFirst = myVideoConsumerViewIndex < thumbnailContainerIndex && thumbnailContainerIndex < myVideoProducerWrapperIndex;
        return consumerBigAndThumbnailFirst ? CONSUMER_THUMBNAILS_PRODUCER : PRODUCER_THUMBNAILS_CONSUMER;
    }

    private static ThumbnailOrder desiredOrder(CallContext callContext, Call call) {
        return CallLayoutHelper.isProducerFullScreen(callContext, call) ? PRODUCER_THUMBNAILS_CONSUMER : CONSUMER_THUMBNAILS_PRODUCER;
    }

    public static void applyOrder(CallContext callContext, Call call, FrameLayout surfaceViewParent,
                                  MyVideoConsumerView myVideoConsumerView,
                                  MyVideoConsumerThumbnailContainer consumerThumbnailContainer,
                                  MyVideoProducerWrapper myVideoProducerWrapper) {

        final ThumbnailOrder currentOrder = currentOrder(surfaceViewParent, myVideoConsumerView, consumerThumbnailContainer, myVideoProducerWrapper);
        final ThumbnailOrder desiredOrder = desiredOrder(callContext, call);

        if (currentOrder == desiredOrder) {
            return;
        }

        // Worked example: with consumer at 0, thumbnails at 1 and producer at 2, indexOfPIP is 2.
        // Re-adding the thumbnails there gives consumer, producer, thumbnails; re-adding the
        // consumer then gives producer, thumbnails, consumer. Starting from producer at 0, the
        // same steps restore consumer, thumbnails, producer.
        final int indexOfPIP = surfaceViewParent.indexOfChild(myVideoProducerWrapper);

        // reinsert both consumer views at the producer wrapper's position
        surfaceViewParent.removeView(consumerThumbnailContainer);
        surfaceViewParent.addView(consumerThumbnailContainer, indexOfPIP);
        surfaceViewParent.removeView(myVideoConsumerView);
        surfaceViewParent.addView(myVideoConsumerView, indexOfPIP);
    }
}
