/*
 * Builds Retrofit service instances that all share one OkHttp client, one set of interceptors and
 * one Moshi configuration. Each shared object is held in a CachedValue computed from the ones
 * before it. The chain runs from moshi to the converter factory, from the interceptors to the
 * client, and from both to retrofit. create derives a builder from that Retrofit, sets a base URL
 * and keeps one service per environment and interface, unless a settings override URL is present.
 */
package com.lanmezo.universal.api;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Integration;
import com.lanmezo.universal.agent.Language;
import com.lanmezo.universal.agent.LiveOcrModel;
import com.lanmezo.universal.agent.Location;
import com.lanmezo.universal.agent.OfflineMediaUsecase;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Product;
import com.lanmezo.universal.agent.Provider;
import com.lanmezo.universal.agent.ProviderCustomization;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.util.CachedValue;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ApiProvider {

    /**
     * Retrofit uses the first converter factory that can handle a type. Because this scalars
     * factory is added before Moshi, String and primitive bodies bypass JSON, and Moshi handles
     * the rest.
     */
    private static final CachedValue<ScalarsConverterFactory> connectionPool = new CachedValue<ScalarsConverterFactory>() {
        @Override
        protected ScalarsConverterFactory compute() {
            return ScalarsConverterFactory.create();
        }
    };
    /**
     * Uses moshi.get(), so Retrofit bodies are converted with the same adapters that getMoshi
     * exposes.
     */
    private static final CachedValue<MoshiConverterFactory> converterFactory = new CachedValue<MoshiConverterFactory>() {
        @Override
        protected MoshiConverterFactory compute() {
            return MoshiConverterFactory.create(moshi.get());
        }
    };
    /**
     * Starts at Level.NONE, so nothing is logged. getConfig returns loggingInterceptor.get(), the
     * same lookup createOkHttpClient adds to the client.
     */
    private static final CachedValue<HttpLoggingInterceptor> loggingInterceptor = new CachedValue<HttpLoggingInterceptor>() {
        @Override
        protected HttpLoggingInterceptor compute() {
            final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            return loggingInterceptor;
        }
    };
    private static final CachedValue<OkHttpClient> okHttpClient = new CachedValue<OkHttpClient>() {
        @Override
        protected OkHttpClient compute() {
            return createOkHttpClient();
        }
    };
    /**
     * Moshi tries added factories in order, before its built-in adapters. The custom factories
     * come first; EnumQualifier handles only enums carrying that qualifier, and ReflectionFactory
     * handles only unqualified enums whose class is annotated. Dates use RFC 3339, and a JSON null
     * reads as a null Date.
     */
    private static final CachedValue<Moshi> moshi = new CachedValue<Moshi>() {
        @Override
        protected Moshi compute() {
            final Moshi.Builder moshiBuilder = new Moshi.Builder();
            moshiBuilder.add(SkipValue.factory)
                    .add(Fallback.FACTORY)
                    .add(EnumQualifier.FACTORY)
                    .add(ReflectionFactory.FACTORY);
            moshiBuilder.add(Date.class, new Rfc3339DateJsonAdapter().nullSafe());
            moshiBuilder.add( new Usecase.MultipleFormatsMultipartyAdapter());
            // A JsonApi.Resource is decoded by its "type" field; for example, "type":"usecases"
            // gives a Usecase. A type not listed gives JsonApi.Resource.UNKNOWN instead of an
            // error.
            moshiBuilder.add(PolymorphicJsonAdapterFactory.of(JsonApi.Resource.class, "type")
                    .withSubtype(Usecase.class, "usecases")
                    .withSubtype(OfflineMediaUsecase.class, "offline-media-usecases")
                    .withSubtype(Consent.class, "agent-consents")
                    .withSubtype(ProviderCustomization.class, "provider-customizations")
                    .withSubtype(LiveOcrModel.class, "live-ocr-models")
                    .withSubtype(Integration.class, "integrations")
                    .withSubtype(Provider.class, "providers")
                    .withSubtype(Product.class, "products")
                    .withSubtype(Language.class, "languages")
                    .withSubtype(Location.class, "locations")
                    .withSubtype(Pincode.class, "pincodes")
                    .withDefaultValue(JsonApi.Resource.UNKNOWN));
            return moshiBuilder.build();
        }
    };
    private static final CachedValue<Retrofit> retrofit = new CachedValue<Retrofit>() {
        @Override
        protected Retrofit compute() {
            return createRetrofit();
        }
    };
    /**
     * Cache of service instances keyed first by environment and then by interface class.
     */
    private static final Map<Environment, Map<Class<?>, Object>> services = new HashMap<Environment, Map<Class<?>, Object>>();

    /**
     * A non-empty apiBaseUrl in settings wins over env. In that case a new service is built on
     * every call and never cached. Otherwise the first call for an env and interface pair builds
     * the service with env.baseUrl() and stores it. A later overrideBaseUrl therefore does not
     * affect services already cached.
     */
    public static <T> T create(final Class<T> service, final Environment env) {
        final Retrofit.Builder builder;
        final String apiBaseUrl = Universal.getSettings().apiBaseUrl().get();
        if (!TextUtils.isEmpty(apiBaseUrl)) {
            // newBuilder keeps the shared client and converters; only the base URL is replaced.
            builder = retrofit.get().newBuilder();
            builder.baseUrl(apiBaseUrl);
            return builder.build().create(service);
        }

        Map<Class<?>, Object> instances = services.get(env);
        if (instances == null) {
            instances = new HashMap<Class<?>, Object>();
            services.put(env, instances);
        }

        Object result = instances.get(service);
        if (result == null) {
            builder = retrofit.get().newBuilder();
            builder.baseUrl(env.baseUrl());
            result = builder.build().create(service);
            instances.put(service, result);
        }
        // The unchecked cast holds because each entry was stored under the same class it was
        // created from.
        return (T) result;
    }

    public static CachedValue<Moshi> getMoshi() {
        return moshi;
    }

    public static HttpLoggingInterceptor getConfig() {
        return loggingInterceptor.get();
    }

    /**
     * OkHttp runs application interceptors in the order added. Logging is added last, so it sees
     * the request after the earlier interceptors have changed it.
     */
    private static OkHttpClient createOkHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        RequestInterceptors.addInterceptors(builder);
        builder.addInterceptor(new RequestIdInterceptor());
        builder.addInterceptor(new TimeoutInterceptor());
        builder.addInterceptor(new UserAgentInterceptor());
        builder.addInterceptor(loggingInterceptor.get());

        return builder.build();
    }

    private static Retrofit createRetrofit() {
        final Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit.Builder requires a base URL to build; create replaces this one on every derived
        // builder.
        builder.baseUrl(Environment.PROD.baseUrl());
        builder.addConverterFactory(connectionPool.get());
        builder.addConverterFactory(converterFactory.get());
        builder.client(okHttpClient.get());
        return builder.build();
    }
}
