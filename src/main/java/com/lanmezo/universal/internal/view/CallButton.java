/*
 * Lists the buttons a call button bar can hold, each with an icon drawable, a content description,
 * one key and optional alternative keys. parse maps a key string to a button, while valuesOf maps
 * a comma-separated list of ordinals through a lookup table. inflate creates the themed, tinted
 * image view for a button and sends its clicks to the bar. VIDEO_SOURCE and HANGUP override
 * inflate to hide or restyle their view.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Drawables;

@Keep
public enum CallButton {

    MICRO(Drawables.universal_icon_call_micro, "hf_use_description|hf_commands:microphone on,microphone off", "local-sound", "remote-sound"),
    VIDEO(Drawables.universal_icon_call_video, "hf_use_description|hf_commands:start video,stop video", "local-video", "remote-video"),
    VIDEO_SOURCE(Drawables.universal_icon_call_video_source, "hf_use_description|Switch", "toggle-camera", "local-layout", "remote-layout") {
        @Override
        CallButtonImageView inflate(Context context, CallButtonBar parent) {
            // no camera switch on a local bar with fewer than two cameras
            if (this == VIDEO_SOURCE) {
                // On a local bar the button is dropped when fewer than two cameras are reported,
                // so callers of inflate must accept null. Remote bars always get the button.
                if (!parent.isRemote()) {
                    int numberOfCameras = getNumberOfCameras();
                    if (numberOfCameras < 2) {
                        return null;
                    }
                }
            }
            return super.inflate(context, parent);
        }
    },
    AUDIO_SOURCE(Drawables.universal_icon_call_audio_source, "", "toggle-speaker", "local-speaker"),
    VIDEO_PAUSE_RESUME(Drawables.universal_icon_call_pause_resume, "hf_use_description|pause video", "remote-pause","local-pause"),
    SHARE_MEDIA(Drawables.universal_icon_call_share, "", "remote-picker","local-share"),
    FLASH(Drawables.universal_icon_call_flash, "hf_use_description|hf_commands:flashlight on,flashlight off", "remote-light","local-light"),
    ERASE(Drawables.universal_icon_call_erase, "hf_use_description|erase", "local-erase", "remote-erase"),
    SHARE_STOP(Drawables.universal_icon_call_share, "hf_use_description|share", "local-share"),
    RECORDING_PAUSE_RESUME(Drawables.universal_icon_call_recording_pause_resume, "", "local-record"),
    SHARE_PHOTO(Drawables.universal_icon_call_share_photo, "", "remote-photo"),
    SHARE_PICTURE(Drawables.universal_icon_call_share_picture, "", "remote-gallery-picture"),
    GEOLOCATION(Drawables.universal_icon_call_geolocation, "", "mobile-geoloc"),
    SAVE_MEDIA(Drawables.universal_icon_call_save_media, "", "remote-save"),
    SNAPSHOT(Drawables.universal_icon_call_share_photo, "", "remote-snapshot"),

    SCREENCAST(Drawables.universal_icon_call_screencast, "hf_use_description|Screencast", "remote-screencast"),

    MESSAGES(Drawables.universal_icon_call_messaging, "", "open-chat"),

    HANGUP(Drawables.universal_icon_call_hangup, "hf_use_description|hang up", "local-hangup") {
        @Override
        CallButtonImageView inflate(final Context context, final CallButtonBar parent) {
            // Clears the tint applied by the base inflate so the hang-up icon shows its own
            // drawable colors. The cast selects the ColorStateList overload.
            CallButtonImageView imageView = super.inflate(context, parent);
            if(imageView != null){
                imageView.setColorFilter((ColorStateList) null);//to account for the colorFilter that can be set to color
            }
            return imageView;
        }
    };

    /**
     * Any exception from the camera query counts as zero cameras, which hides VIDEO_SOURCE on
     * local bars instead of failing inflation.
     */
    private static int getNumberOfCameras() {
        try {
            return Camera.getNumberOfCameras();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps each ordinal to its constant, so the numbers in lists read by valuesOf depend on
     * declaration order. Inserting or moving a constant changes which button an existing list
     * names.
     */
    private static final SparseArray<CallButton> REVERSE_LUT = new SparseArray<CallButton>() {{
            for (CallButton callButton : CallButton.values()) {
                put(callButton.ordinal(), callButton);
            }
    }};

    public final int drawable;
    private String contentDescription;
    public final String key;
    public final String[] alternativeKeys;

    /**
     * Primary keys of all constants are checked before any alternative key. For example,
     * local-share yields SHARE_STOP, not SHARE_MEDIA. A null or unknown key returns null.
     */
    public static CallButton parse(String key) {
        for (CallButton callButton : values()) {
            if (callButton.key.equals(key)) {
                return callButton;
            }
        }
        for (CallButton callButton : values()) {
            String[] alternativeKeys = callButton.alternativeKeys;
            if (alternativeKeys != null && alternativeKeys.length != 0) {
                for (String alternativeKey : alternativeKeys) {
                    if (alternativeKey.equals(key)) {
                        return callButton;
                    }
                }
            }
        }
        return null;
    }

    /**
     * split treats this value as a regular expression.
     */
    public static String SEPARATOR = ",";

    public static CallButton[] valuesOf(String keyValueList) {
        if (TextUtils.isEmpty(keyValueList)) {
            return new CallButton[0];
        }

        // split drops trailing empty strings, so an input made only of separators gives an empty
        // array, and 1,2, gives two entries.
        String[] values = keyValueList.split(SEPARATOR);
        if (values.length == 0) {
            return new CallButton[0];
        }

        CallButton[] result = new CallButton[values.length];
        for (int i = 0; i < values.length; i++) {
            try {
                // Entries that are not integers, including ones with spaces, and numbers with no
                // matching constant stay null. For example, 0,4,x gives MICRO, VIDEO_PAUSE_RESUME
                // and null.
                result[i] = REVERSE_LUT.get(Integer.valueOf(values[i]));
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    CallButton(@DrawableRes int drawable, String contentDescription, String key, String... alternativeKeys) {
        this.drawable = drawable;
        this.contentDescription = contentDescription;
        this.key = key;
        this.alternativeKeys = alternativeKeys;
    }

    CallButtonImageView inflate(final Context context, final CallButtonBar parent) {
        // The theme wrapper lets the layout and the tint color list resolve the library's theme
        // attributes whatever the caller's theme is.
        final Context wrappedContext = new ContextThemeWrapper(context, R.style.universal_Theme);
        // attachToRoot is false, so the caller adds the view to the bar itself.
        final CallButtonImageView imageView = (CallButtonImageView) LayoutInflater.from(wrappedContext).inflate(R.layout.universal_view_call_button, parent, false);

        final ColorStateList colorStateList = ContextCompat.getColorStateList(wrappedContext, R.color.universal_colorCallButtonTint);

        imageView.setType(this);
        imageView.setColorFilter(colorStateList);
        // The bar handles every click, and setType above tags the view with this constant.
        imageView.setOnClickListener(parent);
        imageView.setLongClickable(false);
        imageView.setContentDescription(this.contentDescription);
        return imageView;
    }
}
