package com.lanmezo.universal.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.ui.IndeterminateImageView;
import com.lanmezo.universal.util.AppUtils;
import com.lanmezo.universal.util.SpannableBuilder;

import java.util.Locale;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Popup window that shows a remote user's GPS location.
 *
 * <ul>
 * <li>The request button asks the remote user for their current location.</li>
 * <li>Tapping the coordinates opens them in the Google Maps app, falling back to the maps web
 * url, and finally to copying them to the clipboard.</li>
 * </ul>
 *
 * @see DataChannelAction#START_LOCATION
 * @see GpsRequest
 */
public class GpsPopup extends AnchoredPopupWindow implements PopupWindow.OnDismissListener {

    private GpsRequest request;
    private Button     requestButton;
    private TextView   coordinatesText;
    private TextView   accuracyText;
    private TimeAgoTextView timestampText;

    private IndeterminateImageView progressImage;

    private String coordinatesLabel;
    private String accuracyLabel;
    private String accuracyFormat;
    private String unknownValue;
    private String mapsMarkerLabel;

    /**
     * Instances are created only through show(). The popup listens to its own dismissal so it can
     * unregister from the event bus.
     */
    private GpsPopup(GpsRequest request) {
        super(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT );
        this.request = request;
        setOnDismissListener(this);
    }

    /**
     * Formats the accuracy text.
     *
     * @param location The remote user's last known location.
     */
    private String formatAccuracy(Location location) {
        // A null location means no fix has arrived yet, so the bare label is shown instead of a
        // value.
        if ( null == location ) {
            return accuracyLabel;
        }
        // Accuracy is rounded to whole units, e.g. 12.4 becomes 12. Anything that rounds to 0 or
        // below, such as 0.4, is shown as the unknown value.
        int accuracy = Math.round(location.getAccuracy());
        if ( accuracy > 0 ) {
            return String.format(Locale.getDefault(), accuracyFormat, accuracy);
        }
        return unknownValue;
    }

    /**
     * Builds a geo uri for use with google maps using the {@code geo:} uri prefix.  This format
     * differs from the ".com/maps" url's format.
     *
     * @param location The user's location.
     * @param marker   The marker to use.
     * @return The built geo uri.
     */
    private static String buildGeoUri(Location location, String marker) {
        // Double.toString always uses a dot as the decimal separator, so the device locale cannot
        // corrupt the query.
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        String markerPart = "";
        // The marker is percent-encoded and appended in parentheses as a label. A null or empty
        // marker adds no label.
        if (!TextUtils.isEmpty(marker)) {
            markerPart = "(" + Uri.encode(marker) + ")";
        }
        // Example: geo:0,0?q=48.8584,2.2945(Label), where the coordinates go in the query rather
        // than the 0,0 part.
        return "geo:0,0?q=" + latitude + "," + longitude + markerPart;
    }

    /**
     * Binds all of this window's views from its state.
     */
    private void bindViews() {
        // This must run after setContentView(). Without a content view nothing is bound and
        // refresh() is never reached.
        View rootView = this.getContentView();
        if (rootView == null) {
            return;
        }
        requestButton = rootView.findViewById(R.id.universal_gps_request);
        coordinatesText = rootView.findViewById(R.id.universal_gps_coordinates);
        accuracyText = rootView.findViewById(R.id.universal_gps_accuracy);
        timestampText = rootView.findViewById(R.id.universal_gps_timestamp);
        progressImage = rootView.findViewById(R.id.universal_gps_progress);
        Resources resources = rootView.getContext().getResources();
        coordinatesLabel = resources.getString(ResourceIds.universal_location_popup_coordinates);
        accuracyLabel = resources.getString(ResourceIds.universal_location_popup_accuracy);
        accuracyFormat = resources.getString(ResourceIds.universal_location_popup_accuracy_format);
        unknownValue = resources.getString(ResourceIds.universal_location_popup_unknown_value);
        mapsMarkerLabel = resources.getString(ResourceIds.universal_location_maps_marker);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An active request is stopped before a new one is sent, so each tap restarts the
                // remote location stream.
                if ( request.isStarted() ) {
                    DataChannelAction.STOP_LOCATION.send();
                }
                DataChannelAction.START_LOCATION.send();
                request.start();
            }
        });
        // Without a movement method, the ClickableSpan built by buildLocationText() would not
        // receive taps.
        coordinatesText.setMovementMethod(LinkMovementMethod.getInstance());
        timestampText.setDefaultText(resources.getString(ResourceIds.universal_location_popup_timestamp));
        // This runs last because refresh() reads every view and string bound above.
        refresh();
    }

    /**
     * Opens the native Google Maps app or the web url itself if the native app isn't installed
     * with the location pre-loaded.  If neither can be opened, the coordinates are copied to the
     * clipboard and {@link ResourceIds#universal_messages_copied_to_clipboard} is shown as a Toast
     * message.
     *
     * @param context  Context
     * @param location Location.
     */
    private void openMaps(Context context, Location location) {
        // Each step returns once an activity resolves. resolveActivity() is checked first so
        // startActivity() is never called without a handler.
        PackageManager pm = context.getPackageManager();
        //First check for google maps.
        {
            Uri geoUri = Uri.parse(buildGeoUri(location, mapsMarkerLabel));
            Intent googleMapsIntent = new Intent( Intent.ACTION_VIEW, geoUri );
            // Restricting the intent to this package means it only resolves when the Maps app is
            // installed.
            googleMapsIntent.setPackage( "com.google.android.apps.maps" );
            if ( googleMapsIntent.resolveActivity( pm ) != null ) {
                context.startActivity( googleMapsIntent );
                return;
            }
        }
        //Next, check for a web version.
        {
            Uri webMapIntentUri = Uri.parse(buildMapsUrl(location, mapsMarkerLabel));
            Intent intent = new Intent(Intent.ACTION_VIEW, webMapIntentUri);
            if ( intent.resolveActivity(pm) != null ) {
                context.startActivity(intent);
                return;
            }
        }
        //Finally, just copy to the clipboard.
        {
            // The clipboard is given the application context, while the Toast uses the caller's
            // context.
            Context application = context.getApplicationContext();
            // Plain decimal form, e.g. "48.8584,2.2945", instead of the DMS text shown in the
            // popup.
            String coordinatesString = location.getLatitude() + "," + location.getLongitude();
            AppUtils.copyToClipboard(application, coordinatesString);
            Toast.makeText(context, ResourceIds.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null location yields the plain label. Otherwise the span captures this exact location, so
     * a tap opens the fix that was displayed, not a later one.
     */
    private CharSequence buildLocationText(final Location location) {
        if ( null == location ) {
            return coordinatesLabel;
        }
        SpannableBuilder builder = new SpannableBuilder();
        builder.beginSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Context context = widget.getContext();
                openMaps(context, location);
            }
        });
        builder.appendString(formatCoordinates(location));
        builder.endSpan();
        return builder.build();
    }
    
    /**
     * Builds a maps.google.com url with a location + marker. This is used when the Google Maps
     * app isn't installed.  This format differs from the {@code geo:} uri, which is more specific
     * to android.
     *
     * @param location The user's location.
     * @param marker   The marker to use.
     * @return The built maps url.
     */
    private static String buildMapsUrl(Location location, String marker) {
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        String markerPart = "";
        if (!TextUtils.isEmpty(marker)) {
            markerPart = "(" + Uri.encode(marker) + ")";
        }
        return "https://maps.google.com/?q=" + latitude + "," + longitude + markerPart;
    }

    /**
     * Re-binds the views of this popup to its model.
     */
    private void refresh() {
        boolean locationStarted = request.isStarted();
        Location lastLocation = request.getLastLocation();
        requestButton.setEnabled(true);
        // The label depends on whether the request is still waiting for its first fix.
        requestButton.setText(request.isAwaitingFix()
                ? ResourceIds.universal_location_popup_request_initial
                : ResourceIds.universal_location_popup_request_following );
        if ( locationStarted ) {
            progressImage.fadeIn();
        }
        else {
            progressImage.fadeOut(false);
        }
        coordinatesText.setText(buildLocationText(lastLocation));
        accuracyText.setText(formatAccuracy(lastLocation));
        // With no location the timestamp is 0.
        timestampText.setTimestamp(null != lastLocation ? lastLocation.getTime() : 0);
        // These overrides must come after the setText() and setTimestamp() calls above, or the
        // placeholder would be overwritten.
        if ( null != lastLocation ) {
            if ( lastLocation.getAccuracy() <= 0 ) {
                accuracyText.setText(unknownValue);
            }
            if ( lastLocation.getTime() <= 0 ) {
                timestampText.setText(unknownValue);
            }
        }
    }

    /**
     * Formats a location's coordinate text using the DMS format.  If there's an error formatting
     * the value, it's formatted using latitude, longitude.
     *
     * @param location The user's location.
     * @return The formatted coordinate string.
     */
    private static String formatCoordinates(Location location) {
        // Example: 48.8584 becomes 175890 total seconds, which formats as 48°51'30"N. -33.8688
        // becomes -121928 seconds, which formats as 33°52'8"S.
        double rawLatitude = location.getLatitude();
        double rawLongitude = location.getLongitude();
        try {
            // Math.round() returns a long. Valid coordinates fit in an int, since 180 × 3600 =
            // 648000.
            int latTotalSeconds = (int) Math.round(rawLatitude * 3600);
            int latDegrees = latTotalSeconds / 3600;
            int latRemainder = Math.abs(latTotalSeconds % 3600);
            int latMinutes = latRemainder / 60;
            int latSeconds = latRemainder % 60;
            int lonTotalSeconds = (int) Math.round(rawLongitude * 3600);
            int lonDegrees = lonTotalSeconds / 3600;
            int lonRemainder = Math.abs(lonTotalSeconds % 3600);
            int lonMinutes = lonRemainder / 60;
            int lonSeconds = lonRemainder % 60;
            // The direction comes from the total seconds, not the degrees, so -0.5 (0 whole
            // degrees) still reads S.
            String latDir = latTotalSeconds >= 0 ? "N" : "S";
            String lonDir = lonTotalSeconds >= 0 ? "E" : "W";
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d°%d'%d\"%s  %d°%d'%d\"%s",
                    Math.abs(latDegrees), latMinutes, latSeconds, latDir,
                    Math.abs(lonDegrees), lonMinutes, lonSeconds, lonDir);
        }
        catch (Exception e) {
            return String.format(Locale.US, "%8.5f %8.5f", rawLatitude, rawLongitude);
        }
    }

    @Override
    public void onDismiss() {
        // Unregistering stops bus events from reaching, and refreshing, a dismissed popup.
        Rtcc.instance().bus().unregister(this);
    }

    @Subscribe
    public void onRemoteStateGpsEvent(GpsRequest.Event ignoreEvent) {
        refresh();
        update();
    }

    /**
     * Creates a GPS popup and shows it next to the given anchor view.
     *
     * @param activity  The context used to inflate this window's content view.
     * @param callContext CallContext.
     * @param anchorView  Anchor for the popup window.
     */
    @SuppressLint("InflateParams")
    static void show(Activity activity, CallContext callContext, View anchorView) {
        // Order matters here: the content view is set before bindViews(), and bus registration
        // comes only after the popup is shown.
        GpsRequest gpsRequest = callContext.media.getGpsRequest();
        GpsPopup popupWindow = new GpsPopup( gpsRequest );
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A fully transparent background, together with outside-touchable, lets taps outside the
        // popup dismiss it without drawing a visible frame.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setContentView(LayoutInflater.from(activity).inflate(R.layout.universal_popup_window_gps, null));
        popupWindow.bindViews();
        // Below the anchor, centered horizontally.
        popupWindow.showRelativeTo(anchorView, 2, 0, true);
        Rtcc.instance().bus().register(popupWindow);
    }
}
