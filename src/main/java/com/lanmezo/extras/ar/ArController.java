/*
 * Connects a Sceneform ArSceneView to an ARCore session and drives its interaction. initialize
 * sets up materials, plane and light styling, the transformation system and touch listeners, then
 * asks for the camera permission. resume creates the session lazily, after checking the permission
 * and the ARCore installation, and reports install, update, success or cancel popups through
 * DataChannelAction. Touches pass through onPeekTouch to the transformation system and to a
 * GestureDetector, whose taps come back to onTap, which places anchors through ArAnchorManager.
 * onUpdate runs every frame to publish tracking changes and let the anchor manager save.
 * initialize must run before any other call, because it assigns the view, the detector and the
 * transformation system.
 */
package com.lanmezo.extras.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.NodeParent;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.Sun;
import com.google.ar.sceneform.collision.Sphere;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.Light;
import com.google.ar.sceneform.rendering.Material;
import com.google.ar.sceneform.rendering.MaterialFactory;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.PlaneRenderer;
import com.google.ar.sceneform.rendering.Renderable;
import com.google.ar.sceneform.rendering.ShapeFactory;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.lanmezo.universal.ar.ArPopup;
import com.lanmezo.universal.ar.ArTracking;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.R;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.midanex.sdk.camera.Logger;

public class ArController implements Scene.OnPeekTouchListener, Scene.OnUpdateListener, TapGestureListener.TapListener {

    static final Logger log = Logger.getLogger("Ar");
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared opaque material and the two shapes built from it. Each stays null until the
     * asynchronous load started in loadMaterials completes, and the renderables are only set while
     * they are still null.
     */
    private final AtomicReference<Material> materialRef = new AtomicReference<>();
    private final AtomicReference<Renderable> sphereRenderable = new AtomicReference<>();
    private final AtomicReference<Renderable> cylinderRenderable = new AtomicReference<>();
    private GestureDetector gestureDetector;
    private TransformationSystem transformation;
    /**
     * Set when session creation or the camera resume fails; startSession then returns immediately
     * on every later call.
     */
    private boolean sessionFailed = false;
    /**
     * Creates and clears anchors, and is asked each frame to save when due.
     */
    final ArAnchorManager tapHandler = new ArAnchorManager();
    /**
     * Last tracking state sent over the data channel; onUpdate compares it by reference.
     */
    private ArTracking arTracking;
    private ArSceneView sceneView;
    /**
     * Becomes true once ARCore reports INSTALL_REQUESTED. It is passed inverted to requestInstall,
     * so only the first call is marked as user-requested, and a later INSTALLED result sends the
     * success popup.
     */
    private boolean installRequested;
    /**
     * Guards resume and pause so repeated calls do not resume or pause the view twice.
     */
    private boolean resumed;
    /**
     * Held weakly so this controller does not keep a finished activity alive. It starts empty, so
     * any code that runs before initialize sees no activity.
     */
    private WeakReference<ArActivity> activityRef = new WeakReference<>(null);

    @Override
    public void onTap(MotionEvent tap) {
        log.debug("onTap()");
        ArActivity activity = activityRef.get();
        if (activity != null) activity.onVisibilityChanged(true);
        transformation.selectNode(null);
        if (tap == null) return;
        Frame frame = sceneView.getArFrame();
        if (frame == null) return;
        Camera camera = frame.getCamera();
        if (camera.getTrackingState() != TrackingState.TRACKING) return;
        if (activity == null) return;
        // Fallback: the first feature-point hit, used only when no hit lands inside a detected
        // plane's polygon.
        Pair<HitResult,Point> pointResult = null;
        // ARCore returns hits ordered by distance from the camera, so the nearest plane hit inside
        // its polygon wins and ends the method. Example: hits [point P, plane Q outside its
        // polygon, plane R inside] anchor at R; hits [point P, plane Q outside] anchor at P.
        for (HitResult hit : frame.hitTest(tap)) {
            Trackable trackable = hit.getTrackable();
            if (trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                log.debugFormat("onTapSuccess(%s)", trackable);
                tapHandler.addAnchor(activity, this, hit, sceneView.getScene(), transformation);
                return;
            }
            if(trackable instanceof Point && pointResult==null) pointResult = Pair.create(hit, (Point)trackable);
        }

        if(pointResult != null) {
            log.debugFormat("onTapSuccess(%s)", pointResult.second);
            tapHandler.addAnchor(activity, this, pointResult.first, sceneView.getScene(), transformation);
        }
    }

    /**
     * Builds an opaque material in the configured model color asynchronously. createRenderables
     * runs when the material is ready, and any failure is only logged.
     */
    private void loadMaterials(Context context, ArSceneView arSceneView) {
        Color materialColor = new Color(ContextCompat.getColor(arSceneView.getContext(), R.color.universal_extras_ar_models));
        MaterialFactory.makeOpaqueWithColor(context, materialColor).thenAccept(material ->
            createRenderables(arSceneView, material)
        ).exceptionally(throwable -> logError(throwable));
    }

    /**
     * Returns null so it fits the Void result type of exceptionally.
     */
    private static Void logError(Throwable t) {
        log.logThrowable(t);
        return null;
    }

    /**
     * Both getters return null until createRenderables has run.
     */
    Renderable getSphereRenderable() {
        return sphereRenderable.get();
    }

    Renderable getCylinderRenderable() {
        return cylinderRenderable.get();
    }

    /**
     * Must be called once before resume, onTap or any touch. It stores the view and the activity,
     * starts the asynchronous material loads, builds the TransformationSystem with
     * NoOpSelectionVisualizer, and registers for touch and frame callbacks.
     */
    void initialize(ArActivity activity, ArSceneView sceneView) {
        activityRef = new WeakReference<>(activity);
        this.sceneView = sceneView;
        tapHandler.setLocale(AppUtils.getLocale(activity));
        loadMaterials(activity, sceneView);
        configurePlanes(sceneView);
        configureSunlight(sceneView);
        transformation = new TransformationSystem(activity.getResources().getDisplayMetrics(), new NoOpSelectionVisualizer());
        gestureDetector = new GestureDetector(activity, new TapGestureListener(this));
        sceneView.getScene().addOnPeekTouchListener(this);
        sceneView.getScene().addOnUpdateListener(this);
        // Only asks for the permission here; the session itself is created in resume.
        requestCameraPermission(activity);
    }

    private void configureSunlight(ArSceneView sceneView) {
        // Points the scene's sun node straight down and, when it is a Sun, gives it a white
        // directional light that casts no shadows.
        Node sun = sceneView.getScene().getSunlight();
        if (sun != null) {
            sun.setLookDirection(Vector3.down());
            if(sun instanceof Sun) ((Sun) sun).setLight(com.google.ar.sceneform.rendering.Light.builder(Light.Type.DIRECTIONAL)
                    .setColor(new Color(0xFFFFFFFF))
                    .setShadowCastingEnabled(false)
                    .build());
        }
    }

    /**
     * Tries to create the session whenever none exists, even if the view is already resumed, so a
     * session can appear once the permission or the ARCore install is in place. The view itself is
     * resumed only once per pause.
     */
    void resume() {
        if (sceneView.getSession() == null) startSession();
        if (resumed) return;
        resumed = true;
        try {
            sceneView.resume();
        } catch (CameraNotAvailableException e) {
            // The camera is unavailable; no further session attempts are made.
            sessionFailed = true;
        }
    }

    void pause() {
        // Mirror of resume: does nothing unless the view is currently resumed.
        if (!resumed) return;
        resumed = false;
        sceneView.pause();
    }

    void start() {
        DataChannelAction.AR_STARTED.send();
    }

    void stop() {
        // Drops all placed anchors before announcing that AR stopped.
        tapHandler.clearAnchors();
        DataChannelAction.AR_STOPPED.send();
    }

    void destroy() {
        if (sceneView != null) sceneView.destroy();
        // Clearing the reference makes onTap, startSession and handleUnavailable treat the
        // activity as gone.
        activityRef.clear();
    }

    /**
     * Does nothing when CAMERA is already granted. Otherwise it launches PermissionsActivity with
     * a callback that holds the activity weakly.
     */
    private static void requestCameraPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return;
        PermissionsActivity.start(activity, new PermissionsActivity.ResultCallback() {
            private final WeakReference<Activity> activityRef = new WeakReference<>(activity);

            @Override
            protected void onDenied(boolean showRationale) {
                // Skips all feedback when the activity has been collected or is finishing.
                Activity current = activityRef.get();
                if (current == null || current.isFinishing())
                    return;
                Universal.getLog().warn("Required permissions denied!");
                Toast.makeText(current, current.getText(R.string.universal_permissions_required_to_start), Toast.LENGTH_SHORT).show();
                // When showRationale is true, the app details settings screen is opened in a new
                // task.
                if (showRationale) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", current.getPackageName(), null));
                    current.startActivity(intent);
                }
            }

            // Nothing to do here: startSession rechecks the permission the next time resume finds
            // no session.
            @Override
            protected void onGranted() {

            }
        }, Manifest.permission.CAMERA);
    }

    private void createRenderables(ArSceneView arSceneView, Material material) {

        // Zero metallic and reflectance with full roughness give the shapes a matte, non-shiny
        // look.
        material.setFloat("metallic", 0);
        material.setFloat("reflectance", 0);
        material.setFloat("roughness", 1F);

        materialRef.set(material);
        NodeParent scene = arSceneView.getScene();

        // Sphere of radius 0.015 centred on the node. Its collision sphere is three times that
        // radius, so touches near the small sphere still hit it.
        ModelRenderable sphereRenderable = ShapeFactory.makeSphere(0.015f, Vector3.zero(), material);
        sphereRenderable.setShadowCaster(false);
        sphereRenderable.setShadowReceiver(false);
        sphereRenderable.setCollisionShape(new Sphere(0.044999998f));

        // Only the first renderable is stored. Nodes already in the scene receive it now: spheres
        // go on ArAnchorNode, and cylinders go on LineNode below.
        if (this.sphereRenderable.compareAndSet(null, sphereRenderable)) {
            scene.callOnHierarchy(node -> applySphereRenderable(sphereRenderable, node));
        }

        // Thin cylinder of radius 0.005 and height 1, centred on the node.
        ModelRenderable idleRenderable = ShapeFactory.makeCylinder(0.005f, 1f, Vector3.zero(), material);
        idleRenderable.setShadowCaster(false);
        idleRenderable.setShadowReceiver(false);
        if (cylinderRenderable.compareAndSet(null, idleRenderable)) {
            scene.callOnHierarchy(node -> applyCylinderRenderable(idleRenderable, node));
        }

    }

    private void configurePlanes(ArSceneView arSceneView) {
        // Styles the plane overlay with no shadows. The plane material's color, texture scale and
        // radius are set once that material is available.
        PlaneRenderer planes = arSceneView.getPlaneRenderer();
        Color color = new Color(ContextCompat.getColor(arSceneView.getContext(), R.color.universal_extras_ar_planes));
        planes.setShadowReceiver(false);
        planes.getMaterial().thenAccept(material -> configurePlaneMaterial(color, material));
    }

    private static void configurePlaneMaterial(Color color, Material material) {
        material.setFloat3("color", color);
        material.setFloat2("uvScale", 12.0f, 6.8538017f);
        material.setFloat("radius", 2.0F);
    }

    @Override
    public void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // Every touch goes to the transformation system first. A down event on an existing node is
        // withheld from the gesture detector; all other events reach it.
        transformation.onTouch(hitTestResult, motionEvent);
        Node node = hitTestResult.getNode();
        if (node != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) return;
        gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        // Runs once per rendered frame. Tracking is refreshed even without a frame, in which case
        // the mapper gets a null camera.
        Session session = sceneView.getSession();
        Frame frame = sceneView.getArFrame();
        Camera camera = frame == null ? null : frame.getCamera();
        ArTracking tracking = ArTrackingMapper.refreshTracking(this.arTracking, camera);
        // The mapper's result is compared by reference, so a new JSON message is sent only when
        // the mapper returns a different object than last time.
        if (this.arTracking != tracking) {
            this.arTracking = tracking;
            DataChannelAction.AR_TRACKING.send(JsonMapper.toJson(ArTracking.class, tracking));
        }
        // Saving is skipped until a session exists and a frame is available.
        if (session == null || frame == null)
            return;
        tapHandler.saveIfDue();
    }

    private static void applySphereRenderable(ModelRenderable renderable, Node node) {
        if (node instanceof ArAnchorNode)
            node.setRenderable(renderable);
    }

    private static void applyCylinderRenderable(ModelRenderable renderable, Node node) {
        if (node instanceof LineNode)
            node.setRenderable(renderable);
    }

    private void startSession() {
        // After any failure, no new attempt is made for the life of this controller. Without an
        // activity there is nothing to create the session for.
        if (sessionFailed)
            return;
        Activity activity = activityRef.get();
        if (activity == null)
            return;

        // A missing CAMERA permission triggers a new request and ends this attempt; a later resume
        // retries.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission(activity);
            return;
        }

        UnavailableException error;
        try {
            // Request ARCore installation or update if needed.
            switch(ArCoreApk.getInstance().requestInstall(activity, !installRequested, ArCoreApk.InstallBehavior.REQUIRED, ArCoreApk.UserMessageType.FEATURE)) {
                // INSTALL_REQUESTED means ARCore is taking over to install. A popup tells the user
                // whether it is an update or a fresh install, and no session is created this time.
                case INSTALL_REQUESTED:
                    installRequested = true;
                    ArCoreApk.Availability availability = ArCoreUtils.checkAvailability(activity);
                    if(availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD) {
                        DataChannelAction.AR_POPUP.send(ArPopup.UPDATE.toJson());
                    } else {
                        DataChannelAction.AR_POPUP.send(ArPopup.INSTALL.toJson());
                    }
                    return;
                case INSTALLED:
                    // The success popup is sent only when this controller had requested the
                    // install; a device that already had ARCore goes straight to session creation.
                    if(installRequested) {
                        DataChannelAction.AR_POPUP.send(ArPopup.SUCCESS.toJson());
                    }
                    break;
            }

            // Create the session.
            Session session = new Session(activity, Collections.emptySet());

            // Create a session config.
            Config config = new Config(session);
            // Auto focus and detection of both horizontal and vertical planes are enabled; light
            // estimation, cloud anchors and face tracking are turned off.
            config.setFocusMode(Config.FocusMode.AUTO);
            config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);

            config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
            config.setCloudAnchorMode(Config.CloudAnchorMode.DISABLED);
            config.setAugmentedFaceMode(Config.AugmentedFaceMode.DISABLED);
            // LATEST_CAMERA_IMAGE makes each update return with the newest camera image instead of
            // waiting for a new one.
            config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);

            // Configure the session.
            session.configure(config);
            // The scene view takes over the configured session; resume then resumes the view.
            sceneView.setupSession(session);
            return;
        } catch (UnavailableException e) {
            error = e;
        } catch (Exception e) {
            // Other exceptions are wrapped so handleUnavailable always receives an
            // UnavailableException, with the original kept as its cause.
            error = new UnavailableException();
            error.initCause(e);
        }

        // Reached only on failure, since a successful setup returns above.
        sessionFailed = true;
        handleUnavailable(error);
    }

    private void handleUnavailable(UnavailableException error) {
        // Logs a message for each known reason. Only the declined-installation case acts further:
        // it sends the cancel popup and finishes the activity if it is still present.
        if (error instanceof UnavailableArcoreNotInstalledException) {
            log.errorWithCause("The ARCore APK is not installed on this device.", error);
        } else if (error instanceof UnavailableApkTooOldException) {
            log.errorWithCause("The installed ARCore APK is too old for the ARCore SDK that this application was compiled using.", error);
        } else if (error instanceof UnavailableSdkTooOldException) {
            log.errorWithCause("The ARCore SDK that this application was built with is too old for the installed ARCore APK.", error);
        } else if (error instanceof UnavailableDeviceNotCompatibleException) {
            log.errorWithCause("The device is not currently compatible with ARCore.", error);
        } else if (error instanceof UnavailableUserDeclinedInstallationException) {
            log.errorWithCause("requestInstall is called after the user had previously cancelled installation.", error);
            DataChannelAction.AR_POPUP.send(ArPopup.CANCEL.toJson());
            Activity activity = activityRef.get();
            if (activity != null) activity.finish();
        } else {
            log.errorWithCause("Failed to create AR session", error);
        }
    }
}
