/*
 * Draws a small diagnostic text block on a Canvas. The block holds an optional title, a
 * frames-per-second line with a moving glyph, the screen, source and stream sizes, and details of
 * any attached participant. Callers count frames with onFrame or recordFrame and call draw on each
 * frame, and draw turns those counts into a rate about once a second. attachView must run first,
 * since it sets the text size and paint that place every line.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.camera.ViewUtils2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

public class DebugOverlay {
  /**
   * Holds the fps text between reports, so draw rebuilds it at most once a second and otherwise
   * only adds and removes the glyph.
   */
  private final TextBuffer textBuffer = new TextBuffer(20);
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private int frameCount;
  private long framesSinceReport;
  private long flaggedFrames;
  private long lastReportTime;

  private float textSize;
  private String title;
  private String pidLabel;
  private String uidLabel;
  private String screenLabel = null;
  private String sourceLabel = null;
  private String streamLabel = null;
  private Participant participant;

  private boolean visible;
  private boolean showFps;

  /**
   * Indexed by frameCount modulo its length, so the glyph after the fps figure changes as frames
   * are counted and stays still when none arrive.
   */
  private static final char BARS[] = new char[]{0x2581, 0x2582, 0x2583, 0x2584, 0x2585, 0x2586, 0x2587, 0x2588, 0x2589, 0x258a, 0x258b, 0x258c, 0x258d, 0x258e, 0x258f, 0x258f, 0x258e, 0x258d, 0x258c, 0x258b, 0x258a, 0x2589, 0x2588, 0x2587, 0x2586, 0x2585, 0x2584, 0x2583, 0x2582, 0x2581};

  private static class TextBuffer {
    final StringBuilder builder;
    final char[] chars;
    private int mark;

    /**
     * Stores the current text length as the mark and returns it; zero means no fps text has been
     * built yet.
     */
    int markLength() {
      return (mark = builder.length());
    }

    void clear() {
      builder.setLength(0);
    }

    void truncateToMark() {
      builder.setLength(mark);
    }

    private TextBuffer(int length) {
      this.builder = new StringBuilder(length);
      this.chars = new char[length];
    }
  }

  private void updateFps() {
    final long now = SystemClock.elapsedRealtime();
    final long elapsed = now - lastReportTime;
    // Recomputes only after more than a second, otherwise the old text stays. Example: 45 frames
    // over 1500 ms gives round(1000 * 45 / 1500) = 30.
    if (elapsed > 1000) {
      textBuffer.clear();
      textBuffer.builder.append("fps: ").append(Math.round(1000.0f * framesSinceReport / elapsed));
      if (flaggedFrames > 0) {
        textBuffer.builder.append(" [").append(Math.round(1000.0f * flaggedFrames / elapsed)).append("]");
      }
      framesSinceReport = 0;
      flaggedFrames = 0;
      lastReportTime = now;
    }
  }

  public void onCallUpdate(Call sdk) {
  }

  public void onFrame() {
    ++frameCount;
    ++framesSinceReport;
  }

  public void setScreenSize(int width, int height) {
    screenLabel = "scn: " + width + "x" + height;
  }

  public void setStreamInfo(int width, int height, boolean sending) {
    streamLabel = (sending ? "snd" : "rcv") + ": " + width + "x" + height;
  }

  public synchronized void draw(Canvas canvas) {
    if (!visible) {
      return;
    }
    // Baselines fall at textSize, 2 * textSize and so on, each indented by one textSize, and a
    // missing label takes no line.
    int line = 0;
    if (title != null) {
      canvas.drawText(title, textSize, ++line * textSize, paint);
    }
    if (!showFps) {
      return;
    }
    updateFps();
    // The mark sits at the end of the fps text; the glyph is appended, copied into the char array
    // and drawn, then truncateToMark strips it so the next frame reuses the same text.
    if (textBuffer.markLength() > 0) {
      textBuffer.builder.append(' ').append(BARS[frameCount % BARS.length]);
      textBuffer.builder.getChars(0, textBuffer.builder.length(), textBuffer.chars, 0);
      canvas.drawText(textBuffer.chars, 0, textBuffer.builder.length(), textSize, ++line * textSize, paint);
      textBuffer.truncateToMark();
    }
    if (screenLabel != null) {
      canvas.drawText(screenLabel, textSize, ++line * textSize, paint);
    }
    if (sourceLabel != null) {
      canvas.drawText(sourceLabel, textSize, ++line * textSize, paint);
    }
    if (streamLabel != null) {
      canvas.drawText(streamLabel, textSize, ++line * textSize, paint);
    }
    // Reading the field once keeps the null check and the later calls on the same object.
    Participant participant = this.participant;
    if (participant == null) {
      return;
    }
    if (pidLabel != null) {
      canvas.drawText(pidLabel, textSize, ++line * textSize, paint);
    }
    if (uidLabel != null) {
      canvas.drawText(uidLabel, textSize, ++line * textSize, paint);
    }
    final String displayName = participant.getDisplayName();
    if (displayName != null) {
      canvas.drawText(displayName, textSize, ++line * textSize, paint);
    }
    if (!participant.isSendingVideo()) {
      canvas.drawText("no video", textSize, ++line * textSize, paint);
    }
  }

  public void attachView(View view) {
    this.title = ViewUtils2.describeViewId(view);
    // 10 sp in pixels for this display, used as font size, left indent and line height in draw.
    this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, view.getResources().getDisplayMetrics());
    paint.setColor(0xff00ff00);
    paint.setTextSize(textSize);
    paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
  }

  public void setParticipant(Call call, Participant participant) {
    this.participant = participant;
    String uid = participant.getUid();
    this.uidLabel = uid == null ? null : ("uid: " + uid);
    this.pidLabel = "pid: " + participant.getId();
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setSourceSize(int width, int height) {
    sourceLabel = "src: " + width + "x" + height;
  }

  public void recordFrame(boolean flagged) {
    onFrame();
    if (flagged) {
      ++flaggedFrames;
    }
  }

  public boolean isVisible() {
    return visible;
  }

  public void showFpsOverlay() {
    showFps = true;
  }

  public void hideFpsOverlay() {
    showFps = false;
  }

  /**
   * A lastReportTime of 0 makes the next fps draw publish a fresh figure at once; title,
   * visibility and paint are kept.
   */
  public void reset() {
    frameCount = 0;
    framesSinceReport = 0;
    flaggedFrames = 0;
    lastReportTime = 0;
    sourceLabel = null;
    screenLabel = null;
    streamLabel = null;
    textBuffer.clear();
    participant = null;
    pidLabel = null;
    uidLabel = null;
  }
}
