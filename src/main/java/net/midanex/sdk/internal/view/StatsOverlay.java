/*
 * Draws a green monospace debug overlay onto a view's canvas. attach sets the label, text size and
 * paint, bind supplies participant details, and the size setters supply one text line each.
 * onFrame and onKeyFrame count frames, and draw turns the counts into an fps line at most about
 * once per second. Lines stack from the top, and each returns early cuts off everything drawn
 * after it.
 */
package net.midanex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.camera.ViewUtils2;

public class StatsOverlay
{

	// Block characters cycled once per frame as a visual activity indicator.
	private static final char[] sparkChars = {'\u2581', '\u2582', '\u2583', '\u2584', '\u2585', '\u2586', '\u2587',
		'\u2588', '\u2589', '\u258A', '\u258B', '\u258C', '\u258D', '\u258E', '\u258F', '\u258F', '\u258E', '\u258D',
		'\u258C', '\u258B', '\u258A', '\u2589', '\u2588', '\u2587', '\u2586', '\u2585', '\u2584', '\u2583', '\u2582',
		'\u2581'};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The fps text plus the appended space and indicator must fit in 20 characters, the size of
	 * the chars array that draw copies into.
	 */
	private final TextBuffer textBuffer = new TextBuffer(20);
	private boolean enabled;
	private String label;
	private String sourceText = null;
	private String sceneText = null;
	private String streamText = null;
	private String pidText;
	private String uidText;
	private int frameCount;
	/**
	 * Counts frames since the last fps update. frameCount keeps growing and only drives the
	 * indicator.
	 */
	private long frameAccumulator;
	private long keyFrameCount;
	/**
	 * Starts at 0, so the first draw after construction or reset always takes the update branch.
	 */
	private long lastFpsTime;
	private float textSize;
	private boolean fpsVisible;
	private Participant participant;

	/**
	 * Rebuilds the fps text only after more than 1000 ms, and the text persists between updates.
	 * Example: 45 frames and 3 key frames over 1500 ms give "fps: 30 [2]".
	 */
	private void updateFps()
	{
		final long time = SystemClock.elapsedRealtime();
		final long timeDiff = time - lastFpsTime;
		if(timeDiff > 1000L)
		{
			textBuffer.clear();
			textBuffer.builder.append("fps: ").append(Math.round((frameAccumulator * 1000F / (float)timeDiff)));
			if(keyFrameCount > 0L)
			{
				textBuffer.builder.append(" [").append(Math.round((keyFrameCount * 1000F / (float)timeDiff))).append(
					"]");
			}
			frameAccumulator = 0L;
			keyFrameCount = 0L;
			lastFpsTime = time;
		}
	}

	public void bind(final Call call, final Participant item)
	{
		participant = item;
		final String uid = item.getUid();
		// A null uid leaves uidText null, and draw then skips that line.
		uidText = uid != null ? "uid: " + uid : null;
		pidText = "pid: " + item.getId();
	}

	/**
	 * Each line is drawn at x = textSize and y = line * textSize. If fps is hidden, only the label
	 * is drawn.
	 */
	public synchronized void draw(final Canvas canvas)
	{
		if(!enabled)
		{
			return;
		}
		int line = 0;
		String label = this.label;
		if(label != null)
		{
			canvas.drawText(label, textSize, (float)++line * textSize, paint);
		}
		if(!fpsVisible)
		{
			return;
		}

		updateFps();
		// The saved length lets restoreLength strip the indicator after drawing, so the stored fps
		// text never grows. It is zero until the first update.
		if(textBuffer.saveLength() > 0)
		{
			// Indexes modulo the 30-entry table, so frame 31 uses index 1.
			textBuffer.builder.append(' ').append(sparkChars[frameCount % sparkChars.length]);
			// Copying into the fixed array draws without allocating a String every frame.
			textBuffer.builder.getChars(0, textBuffer.builder.length(), textBuffer.chars, 0);
			canvas.drawText(textBuffer.chars, 0, textBuffer.builder.length(), textSize, ++line * textSize, paint);
			textBuffer.restoreLength();
		}
		final String sceneText = this.sceneText;
		if(sceneText != null)
		{
			canvas.drawText(sceneText, textSize, ++line * textSize, paint);
		}
		final String sourceText = this.sourceText;
		if(sourceText != null)
		{
			canvas.drawText(sourceText, textSize, ++line * textSize, paint);
		}
		final String streamText = this.streamText;
		if(streamText != null)
		{
			canvas.drawText(streamText, textSize, ++line * textSize, paint);
		}
		final Participant item = participant;
		if(item == null)
		{
			return;
		}
		final String pidText = this.pidText;
		if(pidText != null)
		{
			canvas.drawText(pidText, textSize, ++line * textSize, paint);
		}
		final String uidText = this.uidText;
		if(uidText != null)
		{
			canvas.drawText(uidText, textSize, ++line * textSize, paint);
		}
		final String name = item.getDisplayName();
		if(name != null)
		{
			canvas.drawText(name, textSize, ++line * textSize, paint);
		}
		if(!item.isSendingVideo())
		{
			canvas.drawText("no video", textSize, ++line * textSize, paint);
		}
	}

	public void onCallChanged(final Call call)
	{
	}

	public void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
	}

	public void onFrame()
	{
		++frameCount;
		++frameAccumulator;
	}

	public void onKeyFrame(final boolean keyFrame)
	{
		onFrame();
		if(keyFrame)
		{
			++keyFrameCount;
		}
	}

	public void attach(final View view)
	{
		label = ViewUtils2.describeViewId(view);
		// 10 sp converted to pixels is used as the font size, the left margin and the line height.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10F, view.getResources().getDisplayMetrics());
		paint.setColor(Color.GREEN);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void showFps()
	{
		fpsVisible = true;
	}

	public void hideFps()
	{
		fpsVisible = false;
	}

	private static class TextBuffer
	{

		final StringBuilder builder;
		final char[] chars;
		private int savedLength;

		private TextBuffer(int capacity)
		{
			this.builder = new StringBuilder(capacity);
			this.chars = new char[capacity];
		}

		int saveLength()
		{
			return savedLength = builder.length();
		}

		void clear()
		{
			builder.setLength(0);
		}

		void restoreLength()
		{
			builder.setLength(savedLength);
		}

	}

	/**
	 * Keeps the label, enabled and fpsVisible. The fps line vanishes until the next update, which
	 * the zeroed lastFpsTime makes immediate.
	 */
	public void reset()
	{
		frameCount = 0;
		frameAccumulator = 0L;
		keyFrameCount = 0L;
		lastFpsTime = 0L;
		sourceText = null;
		sceneText = null;
		streamText = null;
		textBuffer.clear();
		participant = null;
		uidText = null;
		pidText = null;
	}

	public void setSceneSize(int width, int height)
	{
		sceneText = "scn: " + width + "x" + height;
	}

	public void setStreamSize(int width, int height, boolean send)
	{
		streamText = (send ? "snd" : "rcv") + ": " + width + "x" + height;
	}

	public void setSourceSize(int width, int height)
	{
		sourceText = "src: " + width + "x" + height;
	}

}
