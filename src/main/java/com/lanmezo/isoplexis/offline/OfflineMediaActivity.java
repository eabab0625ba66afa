package com.lanmezo.isoplexis.offline;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import com.lanmezo.universal.media.offline.OfflineMediaService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by the "upload_file" push notification (FcmDispatcher). Lets the user pick the files to
 * send, then hands them to OfflineMediaService with the usecase, reference and object id ("usecase",
 * "reference", "objId") of the push's "data" extra, and finishes.
 */
public class OfflineMediaActivity extends Activity {

    private static final int PICK_FILES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the picker is already open.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, PICK_FILES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == PICK_FILES && resultCode == RESULT_OK && result != null) {
            // Several files come as clip data, a single one as the data Uri.
            ArrayList<String> uris = new ArrayList<>();
            ClipData clip = result.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri().toString());
                }
            } else if (result.getData() != null) {
                uris.add(result.getData().toString());
            }
            if (!uris.isEmpty()) {
                JSONObject data = pushData();
                OfflineMediaService.start(this, data.optString("usecase", null),
                        data.optString("reference", null), data.optString("objId", null), uris);
            }
        }
        finish();
    }

    private JSONObject pushData() {
        String data = getIntent().getStringExtra("data");
        try {
            return new JSONObject(data != null ? data : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
