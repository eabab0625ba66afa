/*
 * Shares two fields between the steps: models, loaded once in onCreate, and picked, the chosen
 * model. picked is set on a list tap and saved by id across recreation, so onActivityResult and
 * the upload callbacks can still read it after the camera app returns. onActivityResult turns the
 * returned picture into JPEG bytes, builds a host CallContext from the agent's token and the
 * usecase from pickUsecase, and starts the upload with this activity as callback. Each of the
 * three callback methods logs the model id and finishes.
 */
package com.lanmezo.isoplexis.OCR.liveOCR;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.LiveOcrModel;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.ocr.OcrUploader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.camera.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by the "smart_ocr" push notification (FcmDispatcher), the push's "data" extra with it.
 * Lists the live OCR models of the registered agent; the picked one goes, with a picture from the
 * camera app, to the OCR upload, its id as the upload's "agent" value, for the agent's usecase the
 * push's "usecase" names (else its first). Finishes once the upload has answered, or at once as
 * a failed upload does when the agent has no usecase.
 */
public class PickModelActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OcrUploader.OcrCallback {

    private static final Logger LOG = Logger.getLogger("PickModelActivity");
    private static final int TAKE_PICTURE = 1;
    /**
     * Key under which the picked model's id outlives recreation, for instance while the camera app
     * is in front.
     */
    private static final String PICKED_ID = "picked_model_id";

    private List<LiveOcrModel> models;
    private LiveOcrModel picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        models = Universal.getAgentManager().getLiveOcrModels();
        // Without an agent or a model list nothing is shown and the activity closes at once.
        if (Universal.getAgentManager().getAgent() == null || models == null) {
            finish();
            return;
        }
        final List<String> names = new ArrayList<>();
        // The saved id is matched against the freshly loaded models, so a model no longer listed
        // leaves picked null.
        final String pickedId = savedInstanceState != null ? savedInstanceState.getString(PICKED_ID) : null;
        for (LiveOcrModel model : models) {
            names.add(model.getName());
            if (pickedId != null && TextUtils.equals(pickedId, model.getId())) {
                picked = model;
            }
        }
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (picked != null) {
            outState.putString(PICKED_ID, picked.getId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions line up with models because names were filled in the same order.
        picked = models.get(position);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Without a picture the list stays, for another pick.
        final Agent agent = Universal.getAgentManager().getAgent();
        if (requestCode != TAKE_PICTURE || resultCode != RESULT_OK || result == null || agent == null) {
            return;
        }
        // Without an output Uri in the capture intent, the camera app returns a small bitmap under
        // "data".
        final Bitmap picture = (Bitmap) result.getParcelableExtra("data");
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        final CallParams params = new CallParams();
        // The upload is made as host with the agent's own token.
        params.setRole(CallContext.Role.HOST);
        params.setToken(agent.getToken());
        final Usecase usecase = pickUsecase();
        if (usecase == null) {
            onFailure();
            return;
        }
        final CallContext context = new CallContext(params, usecase);
        // The model id must parse as an int, or parseInt throws NumberFormatException; a null
        // return is treated as a refusal, otherwise the activity waits for a callback.
        if (OcrUploader.uploadForOcr(context, jpeg.toByteArray(), VideoModule.CameraSource.BACK,
                Integer.parseInt(picked.getId()), this) == null) {
            onFailure();
        }
    }

    private Usecase pickUsecase() {
        final List<Usecase> usecases = Universal.getAgentManager().getUsecases();
        final String data = getIntent().getStringExtra("data");
        String wanted = null;
        try {
            // A missing key gives null; malformed JSON is logged and also leaves wanted null,
            // which falls back to the first usecase.
            wanted = data != null ? new JSONObject(data).optString("usecase", null) : null;
        } catch (JSONException e) {
            LOG.logThrowable(e);
        }
        for (Usecase usecase : usecases) {
            // With wanted null, TextUtils.equals only matches a usecase whose id is also null.
            if (TextUtils.equals(wanted, usecase.getId())) {
                return usecase;
            }
        }
        // An empty list gives null, which onActivityResult turns into onFailure.
        return usecases.isEmpty() ? null : usecases.get(0);
    }

    @Override
    public void onSuccess() {
        // Each callback reads picked, which the upload was started with, and then closes the
        // activity.
        LOG.info("OCR picture sent for model " + picked.getId());
        finish();
    }

    @Override
    public void onFailure() {
        LOG.error("OCR picture refused for model " + picked.getId());
        finish();
    }

    @Override
    public void onError() {
        LOG.error("OCR picture not sent for model " + picked.getId());
        finish();
    }
}
