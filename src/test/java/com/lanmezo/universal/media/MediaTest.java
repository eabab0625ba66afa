/*
 * Robolectric tests of saving, exporting and clearing call pictures. Each test fetches a guest
 * context for a reference, starts a call, and saves a Metadata-built picture through
 * MediaCase.save. Cloud pictures wait among the uploads. Local ones go to exports and are copied
 * to the public Pictures folder only once the storage permission is granted through
 * PermissionsActivity. Unregistering the agent must remove the whole pictures folder.
 */
package com.lanmezo.universal.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.VoidListener;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.permission.PermissionsActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Saving a picture of the call, exporting it, and clearing the pictures with the agent. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends MediaCase {

    /**
     * The metadata ties the picture to the call, the guest context and case report "case-5", with
     * origin CAMERA, the usecase's save-picture settings, and latitude 48.85 with longitude 2.35.
     */
    private Metadata picture(CallContext guest) {
        return Metadata.create(call, guest, "case-5", Metadata.Origin.CAMERA, guest.usecase,
                guest.usecase.getSavePicture(), 48.85, 2.35);
    }

    @Test
    public void pictureOfTheCallIsSavedWithItsMetadata() throws Exception {
        // true sets the guest link, so the case report reference is present in the metadata.
        CallContext guest = guest("ref-code", true);
        startCall();
        Metadata metadata = picture(guest);
        MediaFilePair pair = save(metadata);

        // The usecase saves to the cloud, as PNG: the picture waits among the uploads.
        assertEquals(new File(picturesDir("uploads"), metadata.timestamp + ".png"), pair.getImage());
        assertTrue(pair.getImage().length() > 0);
        // The metadata sidecar is JSON holding the reference, usecase id, case report, origin,
        // storage and position.
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(pair.getMetadata().toPath())));
        assertEquals("ref-code", meta.getString("reference"));
        assertEquals(10, meta.getInt("usecaseId"));
        assertEquals("case-5", meta.getString("caseReportId"));
        assertEquals("CAMERA", meta.getString("origin"));
        assertEquals("CLOUD", meta.getString("storage"));
        assertEquals(48.85, meta.getDouble("lat"), 0);
    }

    @Test
    public void pictureNameKeepsADollarOfTheUsecaseName() {
        // Usecase 10 is replaced with one whose name contains a "$", so the test can check that
        // substitution keeps that character.
        backend.data().putScenarioItem("usecases", Map.of("id", 10, "call_distribution", 2,
                "name", "Claims in US$", "guest", 1, "agent", 1, "save_picture", 1));
        CallContext guest = guest("ref-code", true);
        startCall();
        // The save-picture name is set on the fetched usecase after the call starts, so picture()
        // reads the placeholder template.
        guest.usecase.getSavePicture().name = "${usecase_name}";
        // ${usecase_name} must turn into the exact name, "$" included.
        assertEquals("Claims in US$", picture(guest).pathName);
    }

    @Test
    public void localPictureIsExportedOnlyWithTheStoragePermission() throws Exception {
        // This save-picture setting stores pictures locally as jpg, which routes saves to exports
        // instead of uploads.
        backend.data().putScenarioItem("savePictures", Map.of("id", 1, "save_media", "local", "picture_type", "jpg"));
        CallContext guest = guest("ref-code", true);
        startCall();
        // Both storage permissions are denied, so exporting has to ask through
        // PermissionsActivity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        MediaFilePair saved = save(picture(guest));
        // The local save lands in exports first, before any export.
        assertEquals(picturesDir("exports"), saved.getImage().getParentFile());
        // An answer of 0 leads to the copy into public Pictures, and an answer of -1 leads to the
        // permission toast.
        permissionsAnswer(0);
        File exported = await(MediaExportedEvent.class, e -> true).getPair().getImage();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The export keeps the saved file's name and goes under Universal in the public Pictures
        // folder, and the byte length must match.
        assertEquals(new File(pictures, "Universal/" + saved.getImage().getName()), exported);
        assertEquals(saved.getImage().length(), exported.length());

        // A second picture checks the refusal path: no copy appears under Universal.
        saved = save(picture(guest));
        permissionsAnswer(-1);
        until("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.universal_media_export_permission_required), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(pictures, "Universal/" + saved.getImage().getName()).exists());
    }

    /**
     * Answers the storage permission request the exporter opened, as PermissionsActivity does.
     * Robolectric's ResultReceiver.send calls the parcelled copy's own (empty) onReceiveResult, so
     * the answer goes to the binder the copy holds, as on a device.
     */
    private void permissionsAnswer(int result) throws ReflectiveOperationException {
        // The exporter's request starts PermissionsActivity, and its intent carries the
        // ResultReceiver to answer.
        Intent[] request = new Intent[1];
        until("the permission request", () -> (request[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PermissionsActivity.class.getName(), request[0].getComponent().getClassName());
        // mReceiver is the binder inside the parcelled ResultReceiver. Reflection is needed
        // because the field is not public.
        Field receiver = ResultReceiver.class.getDeclaredField("mReceiver");
        receiver.setAccessible(true);
        Object binder = receiver.get(request[0].getParcelableExtra("result_receiver"));
        // Calls send on the binder with the result code and an empty Bundle.
        binder.getClass().getMethod("send", int.class, Bundle.class).invoke(binder, result, new Bundle());
    }

    @Test
    public void agentUnregisterClearsThePictures() {
        // The agent must be registered first so that unregister has an agent to remove.
        registerAgent();
        CallContext guest = guest("ref-code", true);
        startCall();
        save(picture(guest));
        // The default usecase saves to the cloud, so the single save is one pending item.
        assertEquals(1, Universal.getMediaManager().getPendingItems().size());

        Universal.getAgentManager().unregister(new VoidListener() {
            @Override public void onVoidSuccess(VoidCall result) { }
            @Override public void onVoidFailure(VoidResult result) { throw new AssertionError("unregister"); }
        });
        // Success means the whole pictures folder is gone, uploads and exports included.
        until("the pictures to be cleared", () -> !picturesDir("").exists());
    }
}
