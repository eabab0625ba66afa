/*
 * Lazily resolves one process-wide ArBridge from application meta-data and forwards every ArBridge
 * call to it. It also uploads AR pictures through UploadPicturesService. The first delegated call
 * on any loader runs createBridge, using that loader's context. The result, including the NOOP
 * fallback, is cached in a static field, so a failed lookup is not retried for the life of the
 * process.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.internal.request.CapabilityManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import net.midanex.sdk.camera.Logger;

/**
 * Create a temporary bridge to an instance created and initialized by the application.
 */
public final
class ArBridgeLoader implements ArBridge {
	
	/**
	 * Shared by all loader instances; volatile so the double-checked locking in getBridge
	 * publishes a fully constructed bridge.
	 */
	private static volatile ArBridge instance;
	
	private static final Logger logger = Logger.getLogger("UniversalAr");
	
	private final Context context;
	
	public ArBridgeLoader(final Context context) {
		this.context = context;
	}
	
	/**
	 * Double-checked locking on ArBridge.class makes sure createBridge runs at most once, even
	 * when several threads call in at the same time.
	 */
	private ArBridge getBridge() {
		if (instance == null) {
			synchronized (ArBridge.class) {
				if (instance == null) {
					instance = createBridge(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reads a fully qualified class name from the meta-data, then instantiates it through a public
	 * constructor that takes a Context, passing the application context. If the class or that
	 * constructor is absent, instantiation throws, or there is no meta-data bundle, the exception
	 * is caught and logged, and NOOP is returned.
	 */
	private static ArBridge createBridge(final Context context) {
		
		// Read from meta-data.
		String fqn = null;
		logger.debugFormat("Searching meta-data for [%s]", ArBridge.META_DATA_KEY);
		final Context appContext = context.getApplicationContext();
		try {
			final ApplicationInfo info = appContext
					.getPackageManager()
					.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			fqn = info.metaData.getString(ArBridge.META_DATA_KEY);
			if (!TextUtils.isEmpty(fqn)) {
				final Object instance = Class.forName(fqn)
						.getConstructor(Context.class)
						.newInstance(appContext);
				// An object that does not implement ArBridge falls through to NOOP without a log
				// message.
				if (instance instanceof ArBridge) {
					logger.debugFormat("Found: %s", instance);
					return (ArBridge) instance;
				}
			}
			else {
				logger.debugFormat("[%s] is not defined.", ArBridge.META_DATA_KEY);
			}
		}
		catch (Exception e) {
			logger.warnFormat("%s creation error: %s", ArBridge.META_DATA_KEY, e.getMessage());
		}
		return ArBridge.NOOP;
	}
	
	@Override
	public void checkArCoreAvailability() {
		getBridge().checkArCoreAvailability();
	}
	
	/**
	 * Fails at once, without a network call, when the call context has no room name. Otherwise it
	 * posts the picture asynchronously with a bearer built from the context token. Success is
	 * reported only for an HTTP success whose body holds non-null data. A non-success status, an
	 * empty body, missing data or a transport error each yield the same bare Failure.
	 */
	public void uploadPicture(final @NonNull CallContext context,
	                          final @NonNull PictureUpload picture,
	                          final @NonNull ArResultCallback callback) {
		
		final String roomName = context.getRoomName();
		if (roomName == null) {
			callback.onFailure(new ArResultCallback.Failure());
		}
		else {
			UploadPicturesService service = ApiProvider.create(UploadPicturesService.class, context.getEnvironment());
			BearerAuth bearer = BearerAuth.of(context.getParams().getToken());
			Call<JsonApi.Document<PictureUpload>> call = service.uploadPictures(bearer, JsonApi.wrap(picture));
			call.enqueue(new Callback<JsonApi.Document<PictureUpload>>() {
				@Override
				public void onResponse(final Call<JsonApi.Document<PictureUpload>> call, final Response<JsonApi.Document<PictureUpload>> response) {
					if (!response.isSuccessful()) {
						callback.onFailure(new ArResultCallback.Failure());
						return;
					}
					
					final JsonApi.Document<PictureUpload> data = response.body();
					final PictureUpload value = data != null ? data.getData() : null;
					if (value == null) {
						callback.onFailure(new ArResultCallback.Failure());
					}
					else {
						// The call and its response are wrapped, so the Success carries both the
						// request details and the picture returned by the server.
						final ApiCall.CallResult<JsonApi.Document<PictureUpload>> callResult = ApiCall.CallResult.success(call, response);
						callback.onSuccess(new ArResultCallback.Success(callResult, value));
					}
				}
				
				@Override
				public void onFailure(final Call<JsonApi.Document<PictureUpload>> call, final Throwable throwable) {
					// Only transport-level errors are logged; HTTP error statuses above fail
					// silently.
					logger.logThrowable(throwable);
					callback.onFailure(new ArResultCallback.Failure());
				}
			});
		}
	}
	
	@Override
	public Class<? extends Activity> getActivityClass() {
		return getBridge().getActivityClass();
	}
	
	@Override
	public ArCoreState getArCoreState() {
		return getBridge().getArCoreState();
	}
	
	@Override
	public boolean isArCoreUnsupported() {
		return getBridge().isArCoreUnsupported();
	}
	
	@Override
	public void startActivity(final Activity activity) {
		// CapabilityManager.presetDefault is called before the bridge launches its activity.
		CapabilityManager.getInstance().presetDefault();
		getBridge().startActivity(activity);
	}
}
