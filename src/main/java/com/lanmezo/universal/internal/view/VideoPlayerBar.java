/*
 * Playback bar whose play/pause button and seek bar drive a PlaybackControl; seek bar values are
 * the position in thousandths of the duration. While the bar is visible and no drag is under way,
 * a ProgressHandler loop on message 1 refreshes the icon and progress about once a second. show()
 * starts the loop; hide() or a drag stops it. setMediaPlayerController must be called before the
 * button, seek bar or show() are used, since they call the controller directly.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanmezo.universal.R;

import java.lang.ref.WeakReference;

public class VideoPlayerBar extends LinearLayout {
    public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
    private AppCompatImageView playPauseButton;
    private SeekBar progressBar;
    private PlaybackControl mediaPlayerController;
    private boolean visible;
    private boolean seeking;
    private ProgressHandler handler;
    private ShowListener callback;

    public VideoPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The click handler calls show() after this, so the bar stays up and the loop runs.
     */
    private void togglePlayPause() {
        if(mediaPlayerController.isPlaying()) {
            mediaPlayerController.pause();
        } else {
            mediaPlayerController.resume();
        }
        updatePlayPauseIcon();
    }

    private void initViews() {
       LayoutInflater.from(getContext()).inflate(R.layout.universal_view_video_player_bar, this, true);
       playPauseButton = findViewById(R.id.universal_video_player_play_pause);
       playPauseButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               togglePlayPause();
               show();
           }
       });
       progressBar = findViewById(R.id.universal_video_player_progress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if(!fromUser) {
                    return;
                }
                // Duration 120000 and progress 250 give 120000 * 250 / 1000 = 30000. The product
                // is computed in long so it cannot overflow int.
                final long ratio = 1000L;
                mediaPlayerController.seekTo((int)((long) mediaPlayerController.getDuration() * i / ratio));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking= true;
                // show() posts a refresh and the removeMessages call after it cancels that post,
                // so the order matters.
                show();
                mediaPlayerController.startSeek();
                handler.removeMessages(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // seeking is cleared first so that updateProgress and the restarted loop update
                // the bar again.
                seeking = false;
                updateProgress();
                updatePlayPauseIcon();
                show();
                handler.sendEmptyMessage(1);
            }
        });
        if(isInEditMode()) {
            return;
        }
       // Not created in edit mode.
       handler = new ProgressHandler(this);
    }

    private void updatePlayPauseIcon() {
        playPauseButton.setActivated(!mediaPlayerController.isPlaying());
    }

    /**
     * Returns the position used for scheduling, or 0 when there is no controller or a drag is
     * under way; in that case the bar is left unchanged. Position 45000 of 120000 sets progress
     * 1000 * 45000 / 120000 = 375.
     */
    private int updateProgress() {
        if(mediaPlayerController == null || seeking) {
            return 0;
        }
        int position = mediaPlayerController.getCurrentPosition();
        int duration = mediaPlayerController.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            final long ratio = 1000L;
            long pos = ratio * position / duration;
            progressBar.setProgress((int) pos);
        } else {
            progressBar.setProgress(0);
        }

        return position;
    }

    private static class ProgressHandler extends Handler {
        /**
         * Held weakly, so queued messages do not keep the bar alive; a cleared reference ends the
         * loop.
         */
        private final WeakReference<VideoPlayerBar> barRef;

        public ProgressHandler(VideoPlayerBar bar) {

            barRef = new WeakReference<>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                // Drops duplicates so only one refresh stays queued.
                removeMessages(1);
                VideoPlayerBar bar = barRef.get();
                if(bar == null) {
                    return;
                }
                bar.updatePlayPauseIcon();
                int pos = bar.updateProgress();
                if (!bar.seeking && bar.visible) {
                    // schedule the next refresh on the next whole second of playback
                    msg = obtainMessage(1);
                    // While playing, the next refresh lands on a whole second: position 45300
                    // gives 1000 - 300 = 700 ms. While paused it is 1000 ms.
                    sendMessageDelayed(msg, 1000 - (bar.mediaPlayerController.isPlaying() ? (pos % 1000) : 0));
                }
            }
        }
    };

    public void hide() {
        // Ignored during a drag; the bar fades out and becomes GONE only when the fade ends.
        if(visible && !seeking) {
            handler.removeMessages(1);
            visible = false;
            animate().alpha(0).setInterpolator(accelerateInterpolator).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    public boolean isShowing() {
        return visible;
    }

    public void show() {
        // Progress is refreshed only when the bar turns visible, but the callback fires on every
        // call.
        if(!visible) {
            updateProgress();
            visible = true;
        }
        updatePlayPauseIcon();
        handler.sendEmptyMessage(1);
        // Clearing the listener keeps this fade-in from ending with hide()'s GONE step.
        animate().setListener(null).alpha(1f).setInterpolator(decelerateInterpolator).start();
        setVisibility(VISIBLE);
        if(callback != null) {
            callback.onShow();
        }
    }

    public void setCallback(ShowListener callback) {
        this.callback = callback;
    }

    public void setMediaPlayerController(PlaybackControl mediaPlayerController) {
        this.mediaPlayerController = mediaPlayerController;
    }

    public interface ShowListener {
        void onShow();

    }
}
