/*
 * Runs the guest-side HTTP flows on top of GuestApi: fetching an attendee reference, reading a
 * conference invitation, asking for a call action, and creating or cancelling an agent request.
 * Each method builds its API from the environment of the given params or context, enqueues an
 * asynchronous Retrofit call, and reports through a small callback interface with a success method
 * and a failure method. Transport errors are logged before failure is reported. Non-2xx responses
 * and unusable bodies report failure without logging.
 */
package com.lanmezo.universal.guest;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.TokenReference;
import com.lanmezo.universal.internal.status.Scenario2;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.util.AppUtils;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public class GuestManager {

    public interface InvitationCallback {

        void onSuccess(ConferenceInvitation invitation);

        void onFailure();

    }

    public interface ReferenceCallback {

        void onSuccess(CallContext result);

        void onFailure();

    }

    public interface CallsCallback {

        void onAction(Calls.Action action);

        void onFailure();

    }

    public interface CancelCallback {

        void onSuccess();

        void onFailure();

    }

    public interface AgentRequestCallback {
        void onSuccess(AgentRequestResponse.AgentRequestData result);

        void onFailure2();
    }

    /**
     * The application context is kept, so the manager does not hold on to an Activity; it is used
     * for the locale and for screen-size checks.
     */
    private final Context context;

    public GuestManager(Context context) {
        this.context = context.getApplicationContext();

        Rtcc.instance().bus().register(this);
    }

    private GuestApi apiFor(CallParams callParams) {
        return ApiProvider.create(GuestApi.class, callParams.getEnvironment());
    }

    private GuestApi apiFor(CallContext callContext) {
        return ApiProvider.create(GuestApi.class, callContext.getEnvironment());
    }

    /**
     * Cancels a request previously created for this context. When the request carries a URL that
     * HttpUrl can parse, it is sent there; otherwise the versioned path is built from the request
     * id.
     */
    public void cancelRequest(CallContext callContext, HttpAcdRequest request, final CancelCallback callback) {
        TokenReference token = TokenReference.of(callContext.params.getToken());
        String id = request.getId();
        CancelRequest cancelRequest = new CancelRequest(id);
        String url = request.getUrl();
        // HttpUrl.parse returns null for malformed text, so an unparsable URL falls back to the
        // id-based endpoint just as a missing one does.
        HttpUrl parsedUrl = (url != null) ? HttpUrl.parse(url) : null;
        GuestApi api = apiFor(callContext);

        Call<Void> apiCall = (parsedUrl != null) ? api.cancelRequestAt(token, parsedUrl, cancelRequest) : api.cancelAgentRequest(token, id, cancelRequest);

        apiCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Universal.getLog().logThrowable(t);
                callback.onFailure();
            }
        });
    }

    public void fetchConferenceInvitation(CallContext callContext, final InvitationCallback callback) {
        Integer priority = callContext.params.getPriority();
        TokenReference token = TokenReference.of(callContext.params.getToken());

        // A null priority is sent as id 0.
        apiFor(callContext).getConferenceInvitation(token, priority == null ? 0 : priority).enqueue(new Callback<ConferenceInvitation>() {
            @Override
            public void onResponse(Call<ConferenceInvitation> call, Response<ConferenceInvitation> response) {
                if (response.isSuccessful()) {
                    ConferenceInvitation invitation = response.body();

                    // A 2xx reply still fails when the body is missing, the invitation is expired
                    // (this includes having no matching conference) or the mpi is empty.
                    if (invitation == null || invitation.isExpired() || TextUtils.isEmpty(invitation.getMpi())) {
                        callback.onFailure();
                    } else {
                        callback.onSuccess(invitation);
                    }
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ConferenceInvitation> call, Throwable t) {
                Universal.getLog().logThrowable(t);
                callback.onFailure();
            }
        });
    }

    /**
     * Looks up the attendee reference using the params token as the path value. The Call is
     * returned so the caller can cancel it.
     */
    public Call<String> fetchReference(final CallParams callParams, final ReferenceCallback callback) {
        Call<String> call = apiFor(callParams).getAttendeeReference(AppUtils.getLocale(context).getLanguage(), callParams.getToken());

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure();
                } else {
                    try {
                        // Scenario2.parse receives the request URL as well as the body. Any
                        // exception it throws becomes onFailure rather than escaping the callback
                        // thread.
                        Scenario2 status = Scenario2.parse(call.request().url().toString(), response.body());
                        callback.onSuccess(new CallContext(callParams, status));
                    } catch (Exception e) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Universal.getLog().logThrowable(t);
                callback.onFailure();
            }
        });

        return call;
    }

    public void requestCallAction(CallContext callContext, final CallsCallback callback) {
        // Sends a JSON:API document that wraps Calls.create(callContext), authorised by a
        // BearerAuth built from the same token the other calls use.
        apiFor(callContext).createCall(BearerAuth.of(callContext.params.getToken()), JsonApi.wrap(Calls.create(callContext))).enqueue(new Callback<JsonApi.Document<Calls>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Calls>> call, Response<JsonApi.Document<Calls>> response) {
                if (response.isSuccessful()) {
                    Calls calls = JsonApi.Document.dataOrNull(response.body());
                    Calls.Action action = calls != null ? calls.getAction() : null;

                    if (action != null) {
                        callback.onAction(action);
                        return;
                    }
                }
                // Reached for a non-2xx status, an empty document, missing data, or data that has
                // no next-action.
                callback.onFailure();
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Calls>> call, Throwable t) {
                Universal.getLog().logThrowable(t);
                callback.onFailure();
            }
        });
    }

    /**
     * Creates an agent request. The given URL is used as the target when it parses; otherwise the
     * default agentRequests path is used.
     */
    public void requestAgentRequest(CallContext callContext, String url, final AgentRequestCallback callback) {
        Usecase usecase = callContext.usecase;
        User.ExternalUser user = (User.ExternalUser) Rtcc.instance().user();
        // For example, an external user with suffix "abc" gives "_acd_external_abc". With no user,
        // the result is "_acd_external_".
        String partner = "_acd_external_" + ((user != null) ? user.getSuffix() : "");
        // Uses product 0 when the use case has no settings.
        int productId = usecase.settings != null ? usecase.settings.productId : 0;
        int usecaseId = usecase.getIdAsInt();
        AttendeeRequestEnvelope body = new AttendeeRequestEnvelope(context, url, partner, usecaseId, productId, callContext.getCode(), callContext.getRoomName());
        TokenReference token = TokenReference.of(callContext.params.getToken());
        HttpUrl parsedUrl = HttpUrl.parse(url);
        GuestApi api = apiFor(callContext);

        // HttpUrl.parse expects a non-null string here, unlike cancelRequest, which checks for
        // null first.
        Call<AgentRequestResponse> call = (parsedUrl != null) ? api.createAgentRequestAt(token, parsedUrl, body) : api.createAgentRequest(token, body);

        call.enqueue(new Callback<AgentRequestResponse>() {
            @Override
            public void onResponse(Call<AgentRequestResponse> call, Response<AgentRequestResponse> response) {
                // A 410 response is read like a successful one
                if (!response.isSuccessful() && response.code() != 410) {
                    callback.onFailure2();
                } else {
                    // For both 2xx and 410, a missing body still ends in onFailure2.
                    AgentRequestResponse raw = response.body();

                    if (raw != null) {
                        // getData may be null, so onSuccess can receive null.
                        callback.onSuccess(raw.getData());
                    } else {
                        callback.onFailure2();
                    }
                }
            }

            @Override
            public void onFailure(Call<AgentRequestResponse> call, Throwable t) {
                Universal.getLog().logThrowable(t);
                callback.onFailure2();
            }
        });
    }
}
