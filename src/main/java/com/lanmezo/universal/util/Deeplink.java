/*
 * Turns an incoming Uri into a Deeplink whose execute performs the action. parse sends http and
 * https links to parseHttp, where the first path segment picks the action, and any other scheme to
 * parseCustom, where query parameters decide; both fill CallParams from the query through
 * buildParams. Results are a StepLink that starts a scenario, the shared Empty, Malformed or
 * Unsupported instance, or one of two Debug instances. Every execute override calls the base
 * execute first, so each run is logged.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.AgentRegistrationStep;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;

import net.midanex.sdk.camera.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class Deeplink {
    private static final Logger LOG = Logger.getLogger("DEEPLINK");

    /**
     * Wraps the step chosen during parsing; execute starts a new scenario built from that step.
     */
    public static class StepLink extends Deeplink {
        final Step step;

        private StepLink(Step step) {
            this.step = step;
        }

        @Override
        public void execute(Context context) {
            super.execute(context);
            if (step == null) {
                LOG.error("Step is null...");
            } else {
                Universal.startScenario(Scenario.create(step));
            }
        }
    }

    /**
     * Returned for a null Uri, an http link with no path segments, or a custom link with an empty
     * body; executing it restarts the app.
     */
    public static class Empty extends Deeplink {
        private static final Empty INSTANCE = new Empty();

        private Empty() {
        }

        @Override
        public void execute(Context context) {
            super.execute(context);
            AppUtils.restartApp(context);
        }
    }

    public static class Malformed extends Deeplink {
        private static final Malformed INSTANCE = new Malformed();

        private Malformed() {
        }

        @Override
        public void execute(Context context) {
            super.execute(context);
            LOG.error("Malformed deeplink...");
        }
    }

    public static class Unsupported extends Deeplink {
        private static final Unsupported INSTANCE = new Unsupported();

        private Unsupported() {
        }

        @Override
        public void execute(Context context) {
            super.execute(context);
            LOG.error("Unsupported deeplink...");
        }
    }

    /**
     * Executing switches the logger verbosity and the API interceptor through the shared settings,
     * whose set overrides in UniversalSettings push the change to the Logger and the HTTP logging
     * level; it then shows a toast.
     */
    public static class Debug extends Deeplink {
        private static final Debug ENABLED = new Debug(true);
        private static final Debug DISABLED = new Debug(false);

        final boolean enabled;

        private Debug(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void execute(Context context) {
            super.execute(context);
            final UniversalSettings settings = Universal.getSettings();
            settings.loggerVerbosity().set(enabled ? Log.VERBOSE : Log.WARN);
            settings.apiInterceptor().set(enabled);
            Toast.makeText(context, "Debug mode " + (enabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Private so only the nested types can extend it.
     */
    private Deeplink() {
    }

    public void execute(Context context) {
        LOG.debugFormat("execute(%s)", this);
    }

    public static Deeplink parse(Uri data) {
        LOG.debugFormat("parse(%s)", data);

        if (data == null) {
            return Empty.INSTANCE;
        }

        final String scheme = data.getScheme();
        if (scheme == null
                || (!scheme.equalsIgnoreCase("http")
                && !scheme.equalsIgnoreCase("https"))) {
            return parseCustom(data);
        }

        return parseHttp(data);
    }

    /**
     * Each setter receives the query parameter named in its call, or null when that parameter is
     * missing. "invitation" is parsed as an integer: "?invitation=3" sets priority 3 and the
     * ATTENDEE role, while "?invitation=x" or no parameter leaves the priority null and the role
     * untouched.
     */
    private static CallParams buildParams(Uri data, Environment env) {
        final CallParams params = new CallParams();
        {
            params.setEnvironment(env);
            params.setUrl(data.toString());

            params.setToken(data.getQueryParameter("lanmezo"));
            params.setGuestLink(data.getQueryParameter("displayname"));
            params.setRoomName(data.getQueryParameter("uid"));
            params.setLabel(data.getQueryParameter("calleeid"));
            params.setQueueName(data.getQueryParameter("pin"));
            params.setVersion(data.getQueryParameter("callNotStartedUrl"));

            params.setPriority(parseInteger(data.getQueryParameter("invitation")));
            if (params.getPriority() != null) {
                params.setRole(CallContext.Role.ATTENDEE);
            }
        }
        return params;
    }

    /**
     * Logs the actual segments on a mismatch so a bad link can be traced; callers turn false into
     * Malformed.
     */
    private static boolean checkSegmentCount(List<String> segments, int size) {
        if (segments.size() == size) return true;
        LOG.errorFormat("Expected [%d] segments but got [%d] instead. Segments=%s", size, segments.size(), Arrays.toString(segments.toArray()));
        return false;
    }

    /**
     * Returns null for a missing or non-numeric value instead of throwing.
     */
    private static Integer parseInteger(String data) {
        if (data == null) return null;
        try {
            return Integer.valueOf(data);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses {@code PROTOCOL://HOST/ACTION/ARG?OPTIONAL_PARAMS}; the host selects the environment.
     */
    private static Deeplink parseHttp(Uri data) {
        // The environment comes from the host. Query parameters are read before the path is
        // inspected, so a path token set below overwrites any "lanmezo" query token.
        final CallParams params = buildParams(data, Environment.with(data.getHost()));
        final List<String> segments = data.getPathSegments();
        if (segments.isEmpty()) return Empty.INSTANCE;

        final String action = segments.get(0);
        switch (action) {
            // agent registration with the token from the path
            case "register": {
                // Registration passes the path token separately and leaves the params token as
                // read from the query.
                if (!checkSegmentCount(segments, 2)) return Malformed.INSTANCE;
                final String token = segments.get(1);
                return new StepLink(AgentRegistrationStep.create(token, params));
            }

            case "call": {
                if (!checkSegmentCount(segments, 2)) return Malformed.INSTANCE;
                final String token = segments.get(1);
                params.setToken(token);
                return new StepLink(FetchReferenceStep.create(params));
            }

            case "mobile": {
                if (!checkSegmentCount(segments, 2)) return Malformed.INSTANCE;
                final String token = segments.get(1);
                params.setToken(token);
                final Step step = FetchReferenceStep.create(params);
                return new StepLink(step);
            }

            case "app_webrtc": {
                if (!checkSegmentCount(segments, 2)) return Malformed.INSTANCE;
                final String token = segments.get(1);
                params.setToken(token);
                return new StepLink(FetchReferenceStep.create(params));
            }

            case "debug": {
                if (!checkSegmentCount(segments, 2)) return Malformed.INSTANCE;
                final String value = segments.get(1);
                // Lowercased with the root locale, so "TRUE" also matches whatever the device
                // language.
                switch (value.toLowerCase(Locale.ROOT)) {
                    case "true":
                        return Debug.ENABLED;
                    case "false":
                        return Debug.DISABLED;
                    default:
                        LOG.errorFormat("Unsupported debug value [%s]", value);
                        return Malformed.INSTANCE;
                }
            }
        }

        // Reached by any action not handled above, including one that differs only in case.
        LOG.errorFormat("Unsupported action [%s]", action);
        return Unsupported.INSTANCE;
    }

    /**
     * Parses a custom scheme link; the path selects the environment.
     */
    private static Deeplink parseCustom(Uri data) {
        final String scheme = data.getSchemeSpecificPart();
        if (TextUtils.isEmpty(scheme) || "//".equalsIgnoreCase(scheme)) {
            return Empty.INSTANCE;
        }
        // An opaque link ("scheme:x") has no query, and reading one throws.
        if (data.isOpaque()) {
            return Malformed.INSTANCE;
        }

        // Here the environment is derived from the path rather than the host.
        final CallParams params = buildParams(data, Environment.with(data.getPath()));

        // check agent registration
        if (TextUtils.equals("register", data.getQueryParameter("mode"))) {
            final String token = data.getQueryParameter("token");
            if (token == null) {
                LOG.error("Expected [token] as query parameter!");
                return Malformed.INSTANCE;
            }
            return new StepLink(AgentRegistrationStep.create(token, params));
        }

        // Any other custom link must carry a non-empty "lanmezo" parameter, which buildParams
        // stored as the token.
        if (TextUtils.isEmpty(params.getToken())) {
            LOG.error("Expected [lanmezo] as query parameter!");
            return Malformed.INSTANCE;
        }
        return new StepLink(FetchReferenceStep.create(params));
    }
}
