/*
 * Runs one runtime permission request in its own activity and hands the outcome back two ways.
 * start packs the permissions and a callback into the intent. onCreate reads them and asks the
 * system once. onRequestPermissionsResult works out whether everything was granted and whether a
 * denial can still be asked again, sends that to the callback, posts a PermissionsEvent on the SDK
 * bus and closes. While started, the activity is registered with Universal, so a scenario ending
 * also closes it.
 */
package com.lanmezo.universal.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.Scenario;

import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * Plain receiver taken from the intent that forwards results to the caller's ResultCallback;
     * null when the extra was absent.
     */
    private ResultReceiver resultReceiver;
    /**
     * The permissions asked for, kept so the system's answer can be matched against them.
     */
    private String[] permissions;

    /**
     * Compares as sets, ignoring order and duplicates: {CAMERA, RECORD_AUDIO} matches
     * {RECORD_AUDIO, CAMERA, CAMERA}.
     */
    private static boolean sameElements(String[] a, String[] b) {
        List<String> la = Arrays.asList(a), lb = Arrays.asList(b);
        return la.containsAll(lb) && lb.containsAll(la);
    }

    public static void start(Context context, ResultCallback resultCallback, String... permissions) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        // Needed because the context may be an application or service context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permissions", permissions);
        intent.putExtra("result_receiver", toResultReceiver(resultCallback));
        context.startActivity(intent);
    }

    // Round-trips through a Parcel so that a plain ResultReceiver (not the subclass) is put in the intent
    private static ResultReceiver toResultReceiver(ResultCallback resultCallback) {
        Parcel parcel = Parcel.obtain();
        resultCallback.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A launch from recents replays the old intent; finishing here keeps a stale request from
        // being shown again.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        permissions = bundle.getStringArray("permissions");
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }

        resultReceiver = bundle.getParcelable("result_receiver");
        // A recreated activity already has its request pending, so asking only on first creation
        // avoids a second dialog.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An answer for a different set of permissions returns early and leaves the activity open.
        if (!sameElements(this.permissions, permissions)) {
            return;
        }
        boolean[] shouldShowRationales = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Read after the answer, so a permission the user denied with "don't ask again"
            // reports false here.
            shouldShowRationales[i] = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
        }
        boolean allGranted = PermissionUtils.allGranted(grantResults);
        // Starts true on any denial and is cleared as soon as one denied permission can still be
        // asked. For example, CAMERA denied once (rationale true) gives false, while CAMERA denied
        // with "don't ask again" (not granted, rationale false) keeps it true.
        boolean neverAskAgain = !allGranted;
        if (neverAskAgain) {
            // A denied permission that may still show a rationale can be asked again
            for (String permission : permissions) {
                boolean granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (!granted && shouldShowRationale) {
                    neverAskAgain = false;
                    break;
                }
            }
        }

        if (resultReceiver != null) {
            Bundle bundle = new Bundle(4);
            bundle.putStringArray("permissions", permissions);
            bundle.putIntArray("results", grantResults);
            bundle.putBooleanArray("results_should_show_rationale", shouldShowRationales);
            bundle.putBoolean("never_ask_again", neverAskAgain);
            // Result code 0 means all granted and -1 means some denial;
            // ResultCallback.onReceiveResult switches on these two values.
            resultReceiver.send(allGranted ? 0 : -1, bundle);
        }
        // Posted whether or not a receiver exists, so bus subscribers see every matched answer.
        Rtcc.instance().bus().post(new PermissionsEvent(permissions, grantResults, shouldShowRationales, neverAskAgain));

        finish();
    }

    @Subscribe
    public void onScenarioStatusEvent(Scenario.StatusEvent e) {
        // Only ENDED closes the activity; other statuses are ignored.
        switch (e.getStatus()) {
            case ENDED:
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so scenario events arrive only while the
        // activity is started.
        Universal.register(this);
    }

    @Override
    protected void onStop() {
        Universal.unregister(this);
        super.onStop();
    }

    /**
     * Caller-side handler for the outcome; subclasses implement onGranted and onDenied.
     */
    public abstract static class ResultCallback extends ResultReceiver {
        private boolean neverAskAgain;

        protected ResultCallback() {
            // Uses Universal's main handler, so onReceiveResult runs on that handler's thread.
            super(Universal.getMainHandler());
        }

        protected ResultCallback(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            resultData.getStringArray("permissions");
            resultData.getIntArray("results");
            resultData.getBooleanArray("results_should_show_rationale");
            // Kept in a field as well as passed to onDenied.
            neverAskAgain = resultData.getBoolean("never_ask_again");
            // Codes other than 0 and -1 call neither method.
            switch (resultCode) {
                case 0:
                    onGranted();
                    break;
                case -1:
                    onDenied(neverAskAgain);
                    break;
            }
        }

        protected abstract void onDenied(boolean neverAskAgain);

        protected abstract void onGranted();
    }
}
