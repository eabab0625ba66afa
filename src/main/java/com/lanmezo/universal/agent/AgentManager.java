/*
 * Keeps the signed-in agent's session on the device and syncs it with the agent web service. Each
 * piece of session data (agent, pincode, consent, use cases, provider customizations, offline
 * media use cases, OCR models, integrations) sits in a CachedValue that loads lazily from
 * SessionStorage and writes back to it on every set. Most requests go through Retrofit enqueue to
 * the cached agent's environment. Their callbacks check the result, update the caches, report to
 * the caller's listener and post changed objects on the Rtcc bus. The instance subscribes itself
 * to that bus in its constructor, and its @Subscribe handlers react to push messages about codes,
 * guests, FCM token changes and unregistration. registerAgent uses registrationPending so that
 * only one registration is in flight at a time.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.ApiCall.CallResult;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.Code.Created;
import com.lanmezo.universal.fcm.messages.Code.Destroyed;
import com.lanmezo.universal.fcm.messages.Code.Resent;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.report.ReportSender;
import com.lanmezo.universal.internal.status.Scenario2;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.GuestReadyStep;
import com.lanmezo.universal.util.CachedValue;
import com.lanmezo.universal.util.Preconditions;
import com.lanmezo.universal.util.UniversalFeature;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.eventbus.Subscribe;

public class AgentManager implements AgentStateListener {

    private static final Logger LOG = Logger.getLogger("UNIVERSAL_AGENT");

    /**
     * Read once in the constructor. Together with agentEnabled below, these gate the code-created,
     * code-destroyed, code-resent and guest-ready handlers. Agent-unregistered and FCM test
     * messages are handled regardless of these flags.
     */
    private final boolean agentEnabled;
    private final boolean notificationsEnabled;

    /**
     * Holds the application context rather than the one passed in, so this long-lived manager does
     * not keep a shorter-lived context alive.
     */
    private final Context appContext;

    /**
     * Backing store for every cache below. The anonymous cache subclasses are created before the
     * constructor body runs, but they read store only in compute() on first get(), by which time
     * the constructor has assigned it.
     */
    private SessionStorage store;

    /**
     * Clears the whole session, including the FCM token, and posts an UnregistrationEvent for the
     * given agent. Used for server-side logouts (401, agent-unregistered push) and explicit
     * unregister.
     */
    private void clearAgent(Agent agent) {
        clearAll(agent, true);
    }

    /**
     * True only when the second value is non-empty and differs from the first. For example,
     * ("a","b") gives true, (null,"b") gives true, ("a","") gives false and ("a","a") gives false.
     */
    private static boolean isNewValue(String first, String second) {
        return !TextUtils.isEmpty(second) && !TextUtils.equals(first, second);
    }

    /**
     * Logs the HTTP method and URL of the failed call, with the exception message in brackets and
     * the throwable attached.
     */
    private static void logFailure(Call<?> call, Throwable e) {
        Request request = call.request();
        LOG.errorWithCause(request.method() + " " + request.url() + " [" + e.getMessage() + "]", e);
    }

    /**
     * Logs method, URL and the status code plus message in brackets, at debug level, for every
     * response, successful or not.
     */
    private static void logResponse(Call<?> call, Response<?> response) {
        Request request = call.request();
        LOG.debug(request.method() + " " + request.url() + " [" + response.code() + " " + response.message() + "]");
    }

    /**
     * Registration on the bus comes last, after store is set, so any event delivered to the
     * handlers finds the storage ready.
     */
    public AgentManager(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        agentEnabled = UniversalFeature.AGENT.isEnabled(appContext);
        notificationsEnabled = UniversalFeature.AGENT_NOTIFICATIONS.isEnabled(appContext);
        store = new SessionStorage(appContext, ApiProvider.getMoshi());
        Rtcc.instance().bus().register(this);
    }

    /**
     * Cached agent identity. set() writes the value, null included, through to SessionStorage, so
     * getAgent() returns the same agent after a restart until the session is cleared.
     */
    private CachedValue<Agent> agentCache = new CachedValue<Agent>() {
        @Override
        protected Agent compute() {
            return store.getIdentity();
        }

        @Override
        public void set(Agent value) {
            super.set(value);
            store.setIdentity(value);
        }

    };

    /**
     * Code cache.
     */
    private CachedValue<Code> codeCache = new CachedValue<Code>() {
        @Override
        protected Code compute() {
            return store.getCode();
        }

        @Override
        public void set(Code value) {
            super.set(value);
            store.setCode(value);
        }
    };

    /**
     * refreshUsecase changes the list returned by get() in place and then calls set() with the
     * same list, so that the change reaches storage.
     */
    private CachedValue<List<Usecase>> usecasesCache = new CachedValue<List<Usecase>>() {

        @Override
        protected List<Usecase> compute() {
            return store.getUsecases();
        }

        @Override
        public void set(List<Usecase> value) {
            super.set(value);
            store.setUsecases(value);
        }
    };

    /**
     * Offline media use cases. They are written by applyAgentData and cleared by clearAll; no
     * getter exposes them.
     */
    private CachedValue<List<OfflineMediaUsecase>> scenarioListCache = new CachedValue<List<OfflineMediaUsecase>>() {

        @Override
        protected List<OfflineMediaUsecase> compute() {
            return store.getOfflineMediaUsecases();
        }

        @Override
        public void set(List<OfflineMediaUsecase> value) {
            super.set(value);
            store.setOfflineMediaUsecases(value);
        }
    };


    /**
     * Consent from the last agent fetch, persisted on set. applyAgentData posts it on the bus only
     * when it is non-null.
     */
    private CachedValue<Consent> consentCache = new CachedValue<Consent>() {
        @Override
        protected Consent compute() {
            return store.getConsent();
        }

        @Override
        public void set(Consent value) {
            super.set(value);
            store.setConsent(value);
        }
    };

    /**
     * Provider customizations, exposed read-only through getProviderCustomizations.
     */
    private CachedValue<List<ProviderCustomization>> secondaryListCache = new CachedValue<List<ProviderCustomization>>() {
        @Override
        protected List<ProviderCustomization> compute() {
            return store.getProviderCustomizations();
        }

        @Override
        public void set(List<ProviderCustomization> value) {
            super.set(value);
            store.setProviderCustomizations(value);
        }
    };

    /**
     * Live OCR models, exposed read-only through getLiveOcrModels.
     */
    private CachedValue<List<LiveOcrModel>> tertiaryListCache = new CachedValue<List<LiveOcrModel>>() {
        @Override
        protected List<LiveOcrModel> compute() {
            return store.getOcrShortModels();
        }

        @Override
        public void set(List<LiveOcrModel> value) {
            super.set(value);
            store.setOcrShortModels(value);
        }
    };

    /**
     * Integration scopes; like the offline media list they are only written and cleared here.
     */
    private CachedValue<List<Integration>> quaternaryListCache = new CachedValue<List<Integration>>() {
        @Override
        protected List<Integration> compute() {
            return store.getIntegrationScopes();
        }

        @Override
        public void set(List<Integration> value) {
            super.set(value);
            store.setIntegrationScopes(value);
        }
    };

    /**
     * Sends an identity patch for the current agent. Without a cached agent the callback fails at
     * once. Otherwise the response body goes to onConsentGranted, where updateFcmToken parses it
     * as AgentData.
     */
    private void updateIdentity(Identity params, ConsentListener callback) {
        Preconditions.requireNonNull(params, "[identity] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            // Built without a CallResult, because no request was made.
            final ConsentListener.ConsentCall result = new ConsentListener.ConsentCall();
            callback.onConsentFailed(result);
            return;
        }

        // Wraps the identity in a JSON:API document and authenticates with the bearer token of the
        // agent cached at send time.
        agentApi(agent).updateIdentity(authHeader(), JsonApi.wrap(params)).enqueue(new Callback<JsonApi.Document<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Identity>> call, Response<JsonApi.Document<Identity>> response) {
                logResponse(call, response);
                // The CallResult is built before the status is checked, so the failure branch
                // passes the same response details to the caller.
                CallResult callResult = CallResult.success(call, response);
                ConsentListener.ConsentCall consentFailure = new ConsentListener.ConsentCall(callResult);
                // handleAuthFailure runs first so that a 401 clears the session. Because of
                // short-circuit evaluation, a stale-agent result is rejected without looking at
                // the status.
                if (handleAuthFailure(agent, call, response) || !response.isSuccessful()) {
                    // error
                    callback.onConsentFailed(consentFailure);
                    return;
                }

                ConsentListener.ConsentResult consentSuccess = new ConsentListener.ConsentResult(callResult, response.body());
                callback.onConsentGranted(consentSuccess);
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Identity>> call, Throwable e) {
                logFailure(call, e);
                ConsentListener.ConsentCall failure = new ConsentListener.ConsentCall(CallResult.failure(call, e));
                callback.onConsentFailed(failure);
            }
        });

    }

    /**
     * Resets every cache, which also wipes SessionStorage through the write-through set(), and
     * clears the media manager's cache. clearFcm is false only from registerAgent, so
     * re-registering keeps the device's FCM token. The event goes out only when an agent was
     * actually present.
     */
    private void clearAll(Agent agent, boolean clearFcm) {
        agentCache.set(null);
        codeCache.set(null);
        usecasesCache.set(null);
        consentCache.set(null);
        secondaryListCache.set(null);
        scenarioListCache.set(null);
        tertiaryListCache.set(null);
        quaternaryListCache.set(null);
        Universal.getMediaManager().clearCache();
        if (clearFcm) {
            Universal.getFcmManager().invalidateToken();
        }
        if (agent != null) {
            Rtcc.instance().bus().post(new UnregistrationEvent(agent));
        }
    }

    private AgentService agentApi(Agent agent) {
        // Requests go to the environment the agent was registered in, so switching the default
        // environment later does not move an existing session.
        return apiFor(agent.getEnv());
    }

    private AgentService apiFor(Environment env) {
        // A missing environment falls back to PROD, the same fallback defaultEnvironment uses.
        if (env == null) {
            env = Environment.PROD;
        }

        return ApiProvider.create(AgentService.class, env);
    }

    /**
     * Applies a fetched session in a fixed order: agent, consent, use cases, the four other lists,
     * then the code. Only the agent, a non-null consent, the use cases (always, even null, wrapped
     * in Usecases) and a non-null code are posted on the bus; the other lists are stored silently.
     */
    private void applyAgentData(AgentData data, Agent agent) {
        // agent session identity
        Identity identity = data.identity;
        // Profile and included resources are merged into the given Agent object, which may be the
        // cached one (fetchAgent) or a new one (registerAgent).
        agent.applyUserProfile(identity);
        agent.applyResponses(data.included);
        agentCache.set(agent);
        Rtcc.instance().bus().post(agent);

        // consent
        Consent consent = data.consent;
        consentCache.set(consent);
        if (consent != null) {
            Rtcc.instance().bus().post(consent);
        }

        // usecases
        List<Usecase> usecases = data.usecases;
        usecasesCache.set(usecases);
        Rtcc.instance().bus().post(new Usecases(usecases));

        // provider customizations, offline media usecases, ocr models, integrations
        List<ProviderCustomization> providerCustomizations = data.providerCustomizations;
        secondaryListCache.set(providerCustomizations);
        List<OfflineMediaUsecase> scenarios = data.offlineMediaUsecases;
        scenarioListCache.set(scenarios);
        List<LiveOcrModel> liveOcrModels = data.liveOcrModels;
        tertiaryListCache.set(liveOcrModels);
        List<Integration> integrationScopes = data.integrations;
        quaternaryListCache.set(integrationScopes);

        // current code
        Code oldCode = codeCache.get();
        Code newCode = data.code;

        // When the server returns the same code as the cached one, copyStateFrom keeps its local
        // state, so a refresh does not reset it. A different or absent old code leaves the new one
        // as parsed.
        if (newCode != null && newCode.matches(oldCode)) {
            newCode.copyStateFrom(oldCode);
        }

        codeCache.set(newCode);
        if (newCode != null) {
            Rtcc.instance().bus().post(newCode);
        }
    }

    /**
     * Uses whichever agent is cached when called, not the agent a caller captured; with no agent,
     * the token passed to BearerAuth.of is null.
     */
    private BearerAuth authHeader() {
        Agent agent = getAgent();
        String token = agent != null ? agent.getToken() : null;
        return BearerAuth.of(token);
    }

    public Code getCode() {
        return codeCache.get();
    }

    public Consent getConsent() {
        return consentCache.get();
    }

    /**
     * Fetches a pincode by id and returns it as a Code. Every error path, including no agent, an
     * auth failure, a non-success status and an empty body, reports through onPincodeRequest; only
     * a parsed pincode reaches onPincodeResult.
     */
    public void requestPincode(String pincode, final PincodeCallbacks callback) {
        Preconditions.requireNonNull(pincode, "[id] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();

        if (agent == null) {
            final PincodeCallbacks.PincodeRequest result = new PincodeCallbacks.PincodeRequest();
            callback.onPincodeRequest(result);
            return;
        }

        agentApi(agent).getPincode(authHeader(), pincode).enqueue(new Callback<JsonApi.Document<Pincode>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Pincode>> call, Response<JsonApi.Document<Pincode>> response) {
                logResponse(call, response);
                CallResult callResult = CallResult.success(call, response);
                PincodeCallbacks.PincodeRequest result = new PincodeCallbacks.PincodeRequest(callResult);
                if (handleAuthFailure(agent, call, response) || !response.isSuccessful()) {
                    callback.onPincodeRequest(result);
                    // error
                } else {
                    Pincode pincodeFromServer = JsonApi.Document.dataOrNull(response.body());
                    if (pincodeFromServer == null) {
                        callback.onPincodeRequest(result);
                        return;
                    }
                    // The cache is replaced only when the fetched code matches the cached one,
                    // keeping its local state. A different code is still handed to the caller but
                    // leaves the cache untouched; the code-created handler stores it itself.
                    Code extractedCode = new Code(pincodeFromServer);
                    Code currentCode = getCode();
                    if (extractedCode.matches(currentCode)) {
                        extractedCode.copyStateFrom(currentCode);
                        codeCache.set(extractedCode);
                        Rtcc.instance().bus().post(extractedCode);
                    }
                    callback.onPincodeResult(new PincodeCallbacks.PincodeResult(callResult, extractedCode));
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Pincode>> call, Throwable t) {
                logFailure(call, t);
                Throwable error = t;
                PincodeCallbacks.PincodeRequest pincodeRequest = new PincodeCallbacks.PincodeRequest(CallResult.failure(call, error));
                callback.onPincodeRequest(pincodeRequest);
            }
        });
    }

    /**
     * Fetches one use case and swaps it into the cached list by id. The caller receives the
     * fetched use case even when no cached entry matched.
     */
    public void refreshUsecase(String usecaseId, final UsecaseCallbacks callback) {
        Preconditions.requireNonNull(usecaseId, "[id] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            final UsecaseCallbacks.UsecaseRequest result = new UsecaseCallbacks.UsecaseRequest();
            callback.onUsecaseRequest(result);
            return;
        }

        agentApi(agent).getUsecase(authHeader(), usecaseId).enqueue(new Callback<JsonApi.Document<Usecase>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Usecase>> call, Response<JsonApi.Document<Usecase>> response) {
                logResponse(call, response);
                CallResult callResult = CallResult.success(call, response);
                UsecaseCallbacks.UsecaseRequest result = new UsecaseCallbacks.UsecaseRequest(callResult);
                if (handleAuthFailure(agent, call, response) || !response.isSuccessful()) {
                    callback.onUsecaseRequest(result);
                    return;
                }

                Usecase dataOrNull = JsonApi.Document.dataOrNull(response.body());
                if (dataOrNull == null) {
                    callback.onUsecaseRequest(result);
                    return;
                }

                // Example: cache [A(id 1), B(id 2)] and fetched id 2. B is replaced, the new use
                // case is posted, and hasChange triggers a persist. If two entries share the id,
                // each is replaced and posted. Null entries are skipped.
                List<Usecase> usecases = usecasesCache.get();
                boolean hasChange = false;

                // A null or empty cached list leaves hasChange false, so nothing is persisted or
                // posted.
                if (usecases != null && !usecases.isEmpty()) {
                    for (int i = 0; i < usecases.size(); i++) {
                        Usecase current = usecases.get(i);
                        if (current == null) {
                            continue;
                        }
                        if (!TextUtils.equals(dataOrNull.id, current.id)) {
                            continue;
                        }
                        usecases.set(i, dataOrNull);
                        Rtcc.instance().bus().post(dataOrNull);
                        hasChange = true;
                    }
                }

                if (hasChange) {
                    usecasesCache.set(usecases);
                }
                callback.onUsecaseResult(new UsecaseCallbacks.UsecaseResult(callResult, dataOrNull));
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Usecase>> call, Throwable t) {
                logFailure(call, t);
                callback.onUsecaseRequest(new UsecaseCallbacks.UsecaseRequest(CallResult.failure(call, t)));
            }
        });
    }

    /**
     * The first call after start loads the agent from SessionStorage; later calls use the memory
     * copy.
     */
    public Agent getAgent() {
        return agentCache.get();
    }

    public boolean isRegistered() {
        return getAgent() != null;
    }

    /**
     * The notification is cancelled before the agent check, so it disappears even without a
     * session. The join report is sent before building the step, and no scenario starts when
     * GuestReadyStep.create returns null.
     */
    public void acceptGuest(GuestReady message) {
        LOG.debugFormat("onGuestReadyAccepted() called with: message = [%s]", message);
        UniversalNotification.GUEST_READY.cancel(appContext.getApplicationContext(), message);
        final Agent agent = getAgent();
        if (agent == null) {
            return;
        }
        ReportSender.sendJoinReport(agent, message);

        GuestReadyStep guestReadyStep = GuestReadyStep.create(message);

        if (guestReadyStep == null) {
            return;
        }

        Scenario scenario = Scenario.create(guestReadyStep);
        Universal.startScenario(scenario);
    }

    /**
     * Mirrors acceptGuest but sends a leave report; the scenario built from the same message still
     * runs after a denial.
     */
    public void denyGuest(GuestReady message) {
        LOG.debugFormat("onGuestReadyDenied() called with: message = [%s]", message);
        UniversalNotification.GUEST_READY.cancel(appContext.getApplicationContext(), message);
        final Agent agent = getAgent();
        if (agent == null) {
            return;
        }

        ReportSender.sendLeaveReport(agent, message);

        GuestReadyStep guestReadyStep = GuestReadyStep.create(message);
        Scenario scenario = Scenario.create(guestReadyStep);
        Universal.startScenario(scenario);
    }

    /**
     * The guest-ready notification went unanswered for a minute: handled as a denial, so the
     * pending screen closes and the guest is told.
     */
    public void onGuestReadyTimeout(GuestReady message) {
        LOG.debugFormat("onGuestReadyTimeout() called with: message = [%s]", message);
        denyGuest(message);
    }

    public List<ProviderCustomization> getProviderCustomizations() {
        // The returned view is read-only for callers but reflects the cached list, not a copy of
        // it.
        List<ProviderCustomization> ocrModels = secondaryListCache.get();
        return ocrModels == null ? null : Collections.unmodifiableList(ocrModels);
    }

    /**
     * The live OCR models of the agent; null when nothing is cached. The view is read-only.
     */
    public List<LiveOcrModel> getLiveOcrModels() {
        List<LiveOcrModel> models = tertiaryListCache.get();
        return models == null ? null : Collections.unmodifiableList(models);
    }

    /**
     * Refreshes the whole session for the cached agent. Errors, auth failures and unparseable
     * bodies go to onAgentRequest. On success the data is applied before the result is built, so
     * the result carries the fresh values as read back through the getters.
     */
    public void fetchAgent(final AgentCallbacks callback) {
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            callback.onAgentRequest(new AgentCallbacks.AgentRequest());
            return;
        }

        agentApi(agent).getIdentity(authHeader()).enqueue(new Callback<JsonApi.Document<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Identity>> call, Response<JsonApi.Document<Identity>> response) {
                logResponse(call, response);
                CallResult callResult = CallResult.success(call, response);
                AgentCallbacks.AgentRequest agentRequest = new AgentCallbacks.AgentRequest(callResult);

                // authorization failure
                if (handleAuthFailure(agent, call, response) || !response.isSuccessful()) {
                    callback.onAgentRequest(agentRequest);
                    return;
                }

                AgentData data = AgentData.fromResponse(response.body());
                if (data == null) {
                    // fetch agent response body is not parseable
                    callback.onAgentRequest(agentRequest);
                    return;
                }

                // store in cache and make available to the current session
                applyAgentData(data, agent);

                final AgentCallbacks.AgentResult result = new AgentCallbacks.AgentResult(callResult, agent, getUsecases(), getConsent(), getCode());

                callback.onAgentResult(result);

                // asynchronously update fcm token if needed
                if (needsFcmUpdate()) {
                    updateFcmToken(AgentManager.this);
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Identity>> call, Throwable t) {
                logFailure(call, t);
                CallResult callResult = CallResult.failure(call, t);
                callback.onAgentRequest(new AgentCallbacks.AgentRequest(callResult));
            }
        });
    }

    /**
     * Registers in two requests: createAuthorizationToken exchanges the registration for a token,
     * then getIdentity with that token loads the session. Only after both succeed is the old
     * session wiped and the new one applied, so a failed registration leaves the previous agent in
     * place.
     */
    public void registerAgent(final AuthorizationToken registration, final AgentCallback callback) {
        Preconditions.requireNonNull(registration, "[registration] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");


        // Environment resolved once and reused for both requests and stored in the new agent.
        final Environment env = defaultEnvironment();
        final AgentService agentService = apiFor(env);
        // Hands the Agent built in the token callback over to the identity callback, which runs
        // later.
        final AtomicReference<Agent> currentAgent = new AtomicReference<>();

        // Wraps the caller's callback so that every ending, success or failure, releases
        // registrationPending. Only success posts a RegistrationEvent.
        final AgentCallback realCallback = new AgentCallback() {

            @Override
            public void onResult(AgentCallbackResult result) {
                registrationPending.set(false);
                callback.onResult(result);
                Rtcc.instance().bus().post(new RegistrationEvent(result.agent));
            }

            @Override
            public void onFailure(AgentCallbackCall result) {
                registrationPending.set(false);
                callback.onFailure(result);
            }
        };

        // Checked after the callbacks are built but before any request. A second call while one is
        // running fails with an empty CallResult and leaves the flag as it is, so the first
        // registration still releases it.
        if (!registrationPending.compareAndSet(false, true)) {
            LOG.error("Registration already pending...");
            callback.onFailure(new AgentCallback.AgentCallbackCall(CallResult.of(null, null, null)));
            return;
        }

        final Callback<JsonApi.Document<Identity>> identityExtractCallback = new Callback<JsonApi.Document<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Identity>> call, Response<JsonApi.Document<Identity>> response) {
                logResponse(call, response);

                // error
                if (!response.isSuccessful()) {
                    realCallback.onFailure(new AgentCallback.AgentCallbackCall(CallResult.of(call, response, null)));
                    return;
                }

                // parse agent data
                AgentData data = AgentData.fromResponse(response.body());

                // error
                if (data == null) {
                    realCallback.onFailure(new AgentCallback.AgentCallbackCall(CallResult.of(call, response, null)));
                    return;
                }

                // wipe agent data
                clearAll(getAgent(), false);

                // store agent data
                Agent agent = currentAgent.get();
                applyAgentData(data, agent);

                // callback
                realCallback.onResult(new AgentCallback.AgentCallbackResult(CallResult.success(call, response), agent));
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Identity>> call, Throwable t) {
                logFailure(call, t);
                realCallback.onFailure(new AgentCallback.AgentCallbackCall(CallResult.of(call, null, t)));
            }
        };

        final Callback<JsonApi.Document<AuthorizationToken>> registrationCallback = new Callback<JsonApi.Document<AuthorizationToken>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<AuthorizationToken>> call, Response<JsonApi.Document<AuthorizationToken>> response) {
                logResponse(call, response);

                // failure
                if (!response.isSuccessful()) {
                    realCallback.onFailure(new AgentCallback.AgentCallbackCall(CallResult.of(call, response, null)));
                    return;
                }

                // extract token
                AuthorizationToken data = JsonApi.Document.dataOrNull(response.body());
                if (data == null) {
                    // fail
                    realCallback.onFailure(new AgentCallback.AgentCallbackCall(CallResult.of(call, response, null)));
                    return;
                }

                // The new agent is not cached yet. The identity request therefore uses its token
                // directly instead of authHeader(), and handleAuthFailure is not applied here.
                Agent agent = Agent.create(data, env);
                currentAgent.set(agent);

                // fetch agent session data
                BearerAuth auth = BearerAuth.of(agent.getToken());
                agentService.getIdentity(auth).enqueue(identityExtractCallback);
            }

            @Override
            public void onFailure(Call<JsonApi.Document<AuthorizationToken>> call, Throwable t) {
                logFailure(call, t);
                realCallback.onFailure(new AgentCallback.AgentCallbackCall(CallResult.of(call, null, t)));
            }
        };

        JsonApi.Document<AuthorizationToken> reg = JsonApi.wrap(registration);
        agentService.createAuthorizationToken(reg).enqueue(registrationCallback);
    }

    /**
     * Example: the agent stored FCM token "x" and the FCM manager now holds "y", so an update is
     * needed. An empty manager token never triggers one.
     */
    public boolean needsFcmUpdate() {
        Agent agent = getAgent();
        return agent != null && isNewValue(agent.getFcmToken(), Universal.getFcmManager().getToken());
    }

    /**
     * Sends Recording.start for the recording's id. A successful response is reported through
     * onRecordingStopped; no agent, a non-success status or a transport error are reported through
     * onRecordingStarted. handleAuthFailure is not consulted here.
     */
    public void updateRecording(Recording recording, final RecordingListener callback) {
        Preconditions.requireNonNull(recording, "[recording] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        Agent agent = getAgent();
        if (agent == null) {
            RecordingListener.RecordingStartCall result = new RecordingListener.RecordingStartCall(recording);
            callback.onRecordingStarted(result);
            return;
        }

        agentApi(agent).updateRecording(authHeader(), recording.getId(), JsonApi.wrap(Recording.start(recording))).enqueue(new Callback<JsonApi.Document<Recording>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Recording>> call, Response<JsonApi.Document<Recording>> response) {
                logResponse(call, response);
                CallResult result = CallResult.success(call, response);
                if (response.isSuccessful()) {
                    callback.onRecordingStopped(new RecordingListener.RecordingStopCall(result, recording));
                } else {
                    callback.onRecordingStarted(new RecordingListener.RecordingStartCall(result, recording));
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Recording>> call, Throwable t) {
                logFailure(call, t);
                CallResult result = CallResult.failure(call, t);
                callback.onRecordingStarted(new RecordingListener.RecordingStartCall(result, recording));
            }
        });
    }

    /**
     * Sends Recording.complete for the recording's id. A missing agent, a response where
     * isSuccessful() is false, and a transport error all end in onUploadFailed.
     */
    public void replaceRecording(Recording recording, final RecordingUploadListener callback) {
        Preconditions.requireNonNull(recording, "[recording] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        Agent agent = getAgent();

        if (agent == null) {
            callback.onUploadFailed(new RecordingUploadListener.RecordingUploadCall(recording));
            return;
        }

        // Same endpoint as updateRecording; only the wrapped body, built by Recording.complete,
        // differs.
        agentApi(agent).updateRecording(authHeader(), recording.getId(), JsonApi.wrap(Recording.complete(recording))).enqueue(new Callback<JsonApi.Document<Recording>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Recording>> call, Response<JsonApi.Document<Recording>> response) {
                logResponse(call, response);
                CallResult result = CallResult.success(call, response);

                if (response.isSuccessful()) {
                    callback.onUploaded(new RecordingUploadListener.RecordingUploadResult(result, recording));
                } else {
                    callback.onUploadFailed(new RecordingUploadListener.RecordingUploadCall(result, recording));
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Recording>> call, Throwable t) {
                logFailure(call, t);
                CallResult result = CallResult.failure(call, t);
                callback.onUploadFailed(new RecordingUploadListener.RecordingUploadCall(result, recording));
            }
        });
    }

    /**
     * Asks Firebase for the current instance-id token, then sends it to the server as an identity
     * update through updateIdentity. Each step reports failure to the same listener: no agent, a
     * Firebase failure, a failed identity request or an unparseable response.
     */
    public void updateFcmToken(final AgentStateListener callback) {
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            callback.onStateFailed(new AgentStateListener.AgentStateCall());
            return;
        }

        Task<InstanceIdResult> result = FirebaseInstanceId.getInstance().getInstanceId();
        result.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                agent.getFcmToken();

                // The identity carries only the FCM token, added to whatever IdentityBuilder
                // derives from the app context.
                Identity identity = new Identity.IdentityBuilder(appContext).withFcmToken(token).build();
                updateIdentity(identity, new ConsentListener() {
                    @Override
                    public void onConsentGranted(ConsentResult result) {
                        LOG.info("FCM Token update success");
                        CallResult callResult = CallResult.fromCall(result);
                        AgentData data = AgentData.fromResponse(result.getDocument());
                        if (data == null) {
                            callback.onStateFailed(new AgentStateListener.AgentStateCall(callResult));
                            return;
                        }
                        // Stores the token the server echoed back, which is the value
                        // needsFcmUpdate compares with. Writing it to the captured agent and
                        // re-setting the cache persists it.
                        agent.setFcmToken(data.identity.attributes.fcmToken);

                        agentCache.set(agent);
                        Rtcc.instance().bus().post(agent);
                        // The caller gets the token Firebase reported, not the server's echo.
                        callback.onStateChanged(new AgentStateListener.AgentStateResult(callResult, token));
                    }

                    @Override
                    public void onConsentFailed(ConsentCall result) {
                        LOG.error("FCM Token update failure");
                        CallResult callResult = CallResult.fromCall(result);
                        callback.onStateFailed(new AgentStateListener.AgentStateCall(callResult));
                    }
                });
            }
        });

        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A Firebase failure yields a CallResult holding only the exception, since no HTTP
                // call took place.
                callback.onStateFailed(new AgentStateListener.AgentStateCall(CallResult.of(null, null, e)));
            }
        });
    }

    /**
     * Without an agent this reports success without a request. The raw token is sent rather than
     * authHeader(). The local session, FCM state included, is cleared whatever the server answers;
     * only a successful answer is reported as success.
     */
    public void unregister(final VoidListener callback) {
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();

        if (agent == null) {
            callback.onVoidSuccess(new VoidListener.VoidCall());
            return;
        }

        agentApi(agent).deleteAuthorizationToken(agent.getToken()).enqueue(new Callback<Void>() {

            // Shared by both completion paths so that the session is cleared exactly once per
            // request, before the caller is notified.
            private void finish(Call<Void> call, Response<Void> response, Throwable t) {
                clearAgent(agent);
                // response is null on a transport failure, which is therefore reported as a
                // failure.
                if (response != null && response.isSuccessful()) {
                    callback.onVoidSuccess(new VoidListener.VoidCall());
                    return;
                }
                VoidListener.VoidResult result = new VoidListener.VoidResult(CallResult.of(call, response, t));
                callback.onVoidFailure(result);
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                logResponse(call, response);
                finish(call, response, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                logFailure(call, t);
                finish(call, null, t);
            }
        });

    }

    /**
     * Read-only view over the cached list, or null when nothing is cached.
     */
    public List<Usecase> getUsecases() {
        List<Usecase> usecases = usecasesCache.get();
        return usecases == null ? null : Collections.unmodifiableList(usecases);
    }

    /**
     * Returns true when the result must be dropped. That happens when the cached agent is no
     * longer the one the request was made for, compared by reference, so any newly set Agent
     * instance counts as a change. It also happens on a 401 while response.isSuccessful() is
     * false, which clears the whole session, FCM state included, and posts an
     * UnregistrationEvent.
     */
    private boolean handleAuthFailure(Agent agent, Call<?> call, Response<?> response) {
        if (agent != getAgent()) return true;
        // user was logged out
        if (!response.isSuccessful() && response.code() == 401) {
            clearAgent(agent);
            return true;
        }
        return false;
    }

    /**
     * Clears the session only when the push names the agent currently registered; a non-matching
     * message is logged and ignored.
     */
    @Subscribe
    public void onAgentUnregistered(AgentUnregistered message) {
        Agent agent = getAgent();
        if (agent == null) {
            return;
        }
        if (!message.matches(agent)) {
            LOG.errorFormat("Invalid [%s]", "agent-unregistered");
            return;
        }
        clearAgent(agent);
    }

    /**
     * Loads the new pincode's details and stores them as the current code whatever code was cached
     * before. Failures from the request are ignored.
     */
    @Subscribe
    public void onCodeCreated(Created message) {
        Agent agent = getAgent();
        if (!agentEnabled || !notificationsEnabled || agent == null) {
            return;
        }
        requestPincode(message.getId(), new PincodeCallbacks() {
            @Override
            public void onPincodeRequest(PincodeRequest result) {

            }

            @Override
            public void onPincodeResult(PincodeResult result) {
                Code code = result.getCode();
                codeCache.set(code);
                Rtcc.instance().bus().post(code);
            }
        });
    }

    /**
     * Drops the cached code only when the push names its value. Another code is logged and
     * ignored.
     */
    @Subscribe
    public void onCodeDestroyed(Destroyed message) {
        Agent agent = getAgent();
        if (!agentEnabled || !notificationsEnabled || agent == null) {
            return;
        }

        Code code = getCode();
        if (code == null) {
            LOG.errorFormat("Unknown [%s], no [code] available", "pincode-destroyed");
            return;
        }

        if (!TextUtils.equals(code.value, message.getId())) {
            LOG.errorFormat("Invalid [%s], expecting pincode [%s] but got [%s]", "pincode-destroyed", code.getValue(), message.getId());
            return;
        }

        // The flag is set before the cache is cleared, so the object posted afterwards tells
        // listeners the code is gone.
        code.deleted = true;
        codeCache.set(null);
        Rtcc.instance().bus().post(code);
    }

    /**
     * Like code creation, but the fetched code is marked resent before it is cached and posted.
     */
    @Subscribe
    public void onCodeResent(Resent message) {
        Agent agent = getAgent();
        if (!agentEnabled || !notificationsEnabled || agent == null) {
            return;
        }
        requestPincode(message.getId(), new PincodeCallbacks() {
            @Override
            public void onPincodeRequest(PincodeRequest result) {

            }

            @Override
            public void onPincodeResult(PincodeResult result) {
                Code code = result.getCode();
                code.resent = true;
                codeCache.set(code);
                Rtcc.instance().bus().post(code);
            }
        });
    }

    /**
     * Shows a test ping notification, only while an agent is registered.
     */
    @Subscribe
    public void onFcmTest(Test message) {
        Agent agent = getAgent();
        if (agent == null) {
            return;
        }
        UniversalNotification.PING.show(appContext, message);
    }

    /**
     * Pushes a changed FCM token to the server when it differs from the one stored for the agent;
     * the outcome goes to this class's empty listener methods.
     */
    @Subscribe
    public void onFcmTokenUpdateEvent(FcmTokenUpdateEvent message) {
        if (needsFcmUpdate()) updateFcmToken(this);
    }

    /**
     * A guest-ready push must pass every check, in order: feature flags and agent, a cached code
     * that is not deleted, a matching pincode, and a matching use case id. Only then is the
     * notification shown, and not at all while a call is in progress.
     */
    @Subscribe
    public void onGuestReady(GuestReady message) {
        Agent agent = getAgent();
        if (!agentEnabled || !notificationsEnabled || agent == null) {
            return;
        }

        Code code = getCode();
        if (code == null) {
            LOG.error("Unknown [guest-ready], no [code] available");
            return;
        }

        if (code.isDeleted()) {
            LOG.error("Invalid [guest-ready], [code] is deleted");
            return;
        }

        if (!message.getPincode().equals(code.getValue())) {
            LOG.errorFormat("Invalid [guest-ready], expecting pincode [%s] but got [%s]", code.getValue(), message.getPincode());
            return;
        }

        // The message's use case id is numeric (hence %d) and is compared as text. For example, 42
        // becomes "42" and must equal the code's use case id string.
        if (!String.valueOf(message.getUsecaseId()).equals(code.getUsecaseId())) {
            LOG.errorFormat("Invalid [guest-ready], expecting usecaseId [%s] but got [%d]", code.getUsecaseId(), message.getUsecaseId());
            return;
        }


        String existingCaseReportId = code.getCaseReportId();
        String newCaseReportId = message.getCaseReportId();
        // The case report id is replaced and persisted only when the message brings a non-empty id
        // that differs from the stored one. An empty id never erases an existing one.
        if (!TextUtils.equals(existingCaseReportId, newCaseReportId) && !TextUtils.isEmpty(newCaseReportId)) {
            LOG.infoFormat("Updating case report id [%s] -> [%s]", existingCaseReportId, newCaseReportId);
            code.caseReportId = newCaseReportId;
            codeCache.set(code);
        }

        // Sent before the call-in-progress check, so the host-ready report goes out even when the
        // notification is suppressed.
        ReportSender.sendHostReady(agent, message);

        if (Rtcc.instance().call().getCall() != null) {
            LOG.error("GuestReady received but a call is in progress, ignoring... ");
            return;
        }

        UniversalNotification.GUEST_READY.show(appContext, message);
    }

    /**
     * Creates a server recording for the current call. Its call id is the room name, its case
     * report id the use case hash, and its use case id the product id as text (null without a
     * product). No agent, no SDK user, or an empty room name fails at once through
     * onRecordingRequest.
     */
    public void createRecording(CallContext session, final RecordingCallbacks callback) {
        Preconditions.requireNonNull(session, "[session] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        Agent agent = getAgent();
        User user = Rtcc.instance().user();
        String callId = session.getRoomName();
        String caseReportId = session.usecase.getHashValue();
        final Scenario2.Product product = session.usecase.settings;
        String usecaseId = product != null ? String.valueOf(product.productId) : null;

        if (agent == null || user == null || TextUtils.isEmpty(callId)) {
            callback.onRecordingRequest(new RecordingCallbacks.RecordingRequest());
            return;
        }

        JsonApi.Document<Recording> recording = JsonApi.wrap(Recording.create(session, callId, caseReportId, usecaseId));
        agentApi(agent).createRecording(authHeader(), recording).enqueue(new Callback<JsonApi.Document<Recording>>() {
            @Override
            public void onResponse(Call<JsonApi.Document<Recording>> call, Response<JsonApi.Document<Recording>> response) {
                logResponse(call, response);
                CallResult callResult = CallResult.success(call, response);
                RecordingCallbacks.RecordingRequest result = new RecordingCallbacks.RecordingRequest(callResult);
                // Unlike the other requests, a 401 here is only reported and does not clear the
                // session.
                if (!response.isSuccessful()) {
                    callback.onRecordingRequest(result);
                    return;
                }

                Recording created = JsonApi.Document.dataOrNull(response.body());
                if (created == null) {
                    callback.onRecordingRequest(result);
                    return;
                }
                callback.onRecordingResult(new RecordingCallbacks.RecordingResult(callResult, created));
            }

            @Override
            public void onFailure(Call<JsonApi.Document<Recording>> call, Throwable t) {
                logFailure(call, t);
                callback.onRecordingRequest(new RecordingCallbacks.RecordingRequest(CallResult.failure(call, t)));
            }
        });
    }

    /**
     * Reads the configured default environment and falls back to PROD when it is unset.
     */
    private Environment defaultEnvironment() {
        Environment environment = Universal.getSettings().defaultEnvironment().get();
        if (environment == null) {
            environment = Environment.PROD;
        }
        return environment;
    }

    /**
     * Deletes a pincode on the server. finish runs on every outcome, so the code is marked deleted
     * locally and onCodeResult is called even when the request failed; the CallResult tells the
     * caller which case happened.
     */
    public void deleteCode(final Code code, final CodeCallbacks callback) {
        Preconditions.requireNonNull(code, "[code] must not be null");
        Preconditions.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();

        if (agent == null) {
            callback.onCodeRequest(new CodeCallbacks.CodeRequest(code));
            return;
        }

        agentApi(agent).deletePincode(authHeader(), code.value).enqueue(new Callback<Void>() {

            private void finish(Call<Void> call, Response<Void> response, Throwable t) {
                code.deleted = true;

                // When the caller passed the very instance that is cached, it is set again so that
                // the deleted flag is persisted.
                if (getCode() == code) {
                    codeCache.set(code);
                }

                Code current = getCode();
                // Example: the cache holds a different Code object for the same pincode. The
                // identity check above is skipped, but matches() still clears the cache and posts
                // the deleted code.
                if (code.matches(current)) {
                    codeCache.set(null);
                    Rtcc.instance().bus().post(code);
                }
                CallResult callResult = CallResult.of(call, response, t);
                callback.onCodeResult(new CodeCallbacks.CodeResult(callResult, code));
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                logResponse(call, response);
                // Called for its side effect of clearing the session on a 401; its result does not
                // stop finish from running.
                handleAuthFailure(agent, call, response);
                finish(call, response, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LOG.logThrowable(t);
                finish(call, null, t);
            }
        });
    }

    @Override
    public void onStateChanged(AgentStateResult result) {

    }

    @Override
    public void onStateFailed(AgentStateCall call) {

    }

    /**
     * Set in registerAgent and reset by the wrapping callback on every ending; a field
     * initializer, so it exists from construction despite being declared last.
     */
    private final AtomicBoolean registrationPending = new AtomicBoolean();
}
