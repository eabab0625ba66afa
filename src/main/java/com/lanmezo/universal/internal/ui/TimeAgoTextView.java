/*
 * Shows how long ago a timestamp was, such as "5 min. ago", and keeps that text fresh while the
 * view is in a window. A CountDownTimer calls updateText() every second during the first minute
 * and every minute during the first hour; after an hour it stops refreshing. Attaching starts the
 * timer and detaching cancels it. setTimestamp() rewrites the text at once and restarts the timer
 * for the new age.
 */
package com.lanmezo.universal.internal.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

public class TimeAgoTextView extends AppCompatTextView {

	private static final long SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);
	private static final long MINUTE_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);
	private static final long HOUR_IN_MILLIS = TimeUnit.HOURS.toMillis(1);

	private long timestamp;
	private CountDownTimer countDownTimer;
	/**
	 * Gates startCountDown() so no timer runs while the view is off the window.
	 */
	private boolean attached = false;
	private String defaultText;

	public TimeAgoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void updateText() {
		// A timestamp of zero or below shows defaultText instead, which is null until
		// setDefaultText() is called.
		if (timestamp > 0) {

			final long now = System.currentTimeMillis();

			// Measured against the current time with one-second resolution and abbreviated units.
			final CharSequence ago = DateUtils.getRelativeTimeSpanString(this.timestamp, now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
			setText(String.valueOf(ago));

		} else {
			setText(defaultText);
		}
	}

	public void restartCountDown() {
		cancelCountDown();
		startCountDown();
	}

	public void startCountDown() {
		if (attached) {

			if (this.timestamp > 0) {

				// At most one timer runs; calling startCountDown() with a timer already running
				// does nothing, so restartCountDown() cancels first.
				if (this.countDownTimer == null) {

					// The absolute value lets future timestamps pick a timer too. Example: a diff
					// of 30 s gives a one-minute timer ticking each second. When it ends, the
					// restart measures about 90 s and picks a one-hour timer ticking each minute.
					// Once the diff reaches an hour, no timer is made.
					final long diff = Math.abs(System.currentTimeMillis() - this.timestamp);

					long countDownInFuture;
					long countDownInterval;

					if (diff < MINUTE_IN_MILLIS) {
						Log.d("TimeAgo", "startCountDown() called with seconds");
						countDownInFuture = MINUTE_IN_MILLIS;
						countDownInterval = SECOND_IN_MILLIS;
					} else if (diff < HOUR_IN_MILLIS) {
						Log.d("TimeAgo", "startCountDown() called with minutes");
						countDownInFuture = HOUR_IN_MILLIS;
						countDownInterval = MINUTE_IN_MILLIS;
					} else {
						return;
					}

					countDownTimer = new CountDownTimer(countDownInFuture, countDownInterval) {

						@Override
						public void onTick(long millisUntilFinished) {
							Log.d("TimeAgo", "onTick() called with: millisUntilFinished = [" + millisUntilFinished + "]");
							updateText();
						}

						@Override
						public void onFinish() {
							// Re-measures the age and picks the next tick interval, or none once
							// an hour has passed.
							restartCountDown();
						}
					}.start();

				}

			}

		}
	}

	public void cancelCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			// Nulled so a later startCountDown() can create a fresh timer.
			countDownTimer = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		startCountDown();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		cancelCountDown();
	}

	public void setDefaultText(String text) {
		this.defaultText = text;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		// The text updates even while detached; the timer only starts once attached.
		updateText();
		restartCountDown();
	}
}
