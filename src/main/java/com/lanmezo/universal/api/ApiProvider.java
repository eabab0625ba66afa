package com.lanmezo.universal.api;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Integration;
import com.lanmezo.universal.agent.Language;
import com.lanmezo.universal.agent.LiveOcrModel;
import com.lanmezo.universal.agent.Location2;
import com.lanmezo.universal.agent.OfflineMediaUsecase;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Product;
import com.lanmezo.universal.agent.Provider;
import com.lanmezo.universal.agent.ProviderCustomization;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.util.CachedValue;

import e.b.a.v;
import f.x;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds service instances over one shared client and one shared converter.
 */
public final class ApiProvider {

    private static final CachedValue<h.x.b.k> connectionPool = new CachedValue<h.x.b.k>() {
        @Override
        protected h.x.b.k compute() {
            return h.x.b.k.f();
        }
    };
    private static final CachedValue<h.x.a.a> converterFactory = new CachedValue<h.x.a.a>() {
        @Override
        protected h.x.a.a compute() {
            // The converter uses the same moshi value that getMoshi() exposes, so network bodies
            // and other users of getMoshi() share adapters.
            return h.x.a.a.f(moshi.get());
        }
    };
    private static final CachedValue<LoggingInterceptor> loggingInterceptor = new CachedValue<LoggingInterceptor>() {
        @Override
        protected LoggingInterceptor compute() {
            final LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
            // Logging starts at NONE. getConfig() exposes this interceptor so the level can be
            // changed.
            loggingInterceptor.setLevel(LoggingInterceptor.Level.NONE);
            return loggingInterceptor;
        }
    };
    private static final CachedValue<x> okHttpClient = new CachedValue<x>() {
        @Override
        protected x compute() {
            return createOkHttpClient();
        }
    };
    private static final CachedValue<v> moshi = new CachedValue<v>() {
        @Override
        protected v compute() {
            final v.a moshiBuilder = new v.a();
            // ReflectionFactory.FACTORY only accepts unqualified enums and EnumQualifier.FACTORY
            // only qualified ones, so the two never compete for the same type.
            moshiBuilder.a(SkipValue.factory)
                    .a(Fallback.FACTORY)
                    .a(EnumQualifier.FACTORY)
                    .a(ReflectionFactory.FACTORY);
            // Dates go through a null-safe adapter, so a JSON null reads and writes as null.
            moshiBuilder.c(Date.class, new e.b.a.z.b().nullSafe());
            moshiBuilder.b( new Usecase.MultipleFormatsMultipartyAdapter());
            // A resource's class is chosen by its "type" string. A type not listed here reads as
            // JsonApi.Resource.UNKNOWN, so a new resource class needs its own withSubtype entry.
            moshiBuilder.a(PolymorphicAdapterFactory.of(JsonApi.Resource.class, "type")
                    .withSubtype(Usecase.class, "usecases")
                    .withSubtype(OfflineMediaUsecase.class, "offline-media-usecases")
                    .withSubtype(Consent.class, "agent-consents")
                    .withSubtype(ProviderCustomization.class, "provider-customizations")
                    .withSubtype(LiveOcrModel.class, "live-ocr-models")
                    .withSubtype(Integration.class, "integrations")
                    .withSubtype(Provider.class, "providers")
                    .withSubtype(Product.class, "products")
                    .withSubtype(Language.class, "languages")
                    .withSubtype(Location2.class, "locations")
                    .withSubtype(Pincode.class, "pincodes")
                    .withDefaultValue(JsonApi.Resource.UNKNOWN));
            return moshiBuilder.d();
        }
    };
    private static final CachedValue<h.s> retrofit = new CachedValue<h.s>() {
        @Override
        protected h.s compute() {
            return createRetrofit();
        }
    };
    private static final Map<Environment, Map<Class<?>, Object>> services = new HashMap<Environment, Map<Class<?>, Object>>();

    /**
     * A non-empty apiBaseUrl setting takes precedence over env: a new service is built on every
     * call and nothing is cached. Otherwise one instance is cached per environment and service
     * class.
     */
    public static <T> T create(final Class<T> service, final Environment env) {
        final h.s.b builder;
        final String apiBaseUrl = Universal.getSettings().apiBaseUrl().get();
        if (!TextUtils.isEmpty(apiBaseUrl)) {
            builder = retrofit.get().e();
            builder.b(apiBaseUrl);
            return builder.d().b(service);
        }

        Map<Class<?>, Object> instances = services.get(env);
        if (instances == null) {
            instances = new HashMap<Class<?>, Object>();
            services.put(env, instances);
        }

        Object result = instances.get(service);
        if (result == null) {
            // env.baseUrl() is read only when the instance is first created, so a later
            // overrideBaseUrl does not change a cached service.
            builder = retrofit.get().e();
            builder.b(env.baseUrl());
            result = builder.d().b(service);
            instances.put(service, result);
        }
        return (T) result;
    }

    public static CachedValue<v> getMoshi() {
        return moshi;
    }

    public static LoggingInterceptor getConfig() {
        return loggingInterceptor.get();
    }

    private static x createOkHttpClient() {
        final x.b builder = new x.b();

        RequestInterceptors.addInterceptors(builder);
        builder.a(new RequestIdInterceptor());
        builder.a(new TimeoutInterceptor());
        builder.a(new UserAgentInterceptor());
        builder.a(loggingInterceptor.get());

        return builder.b();
    }

    private static h.s createRetrofit() {
        final h.s.b builder = new h.s.b();
        // PROD is only the default here, because create() sets the base URL for every service.
        builder.b(Environment.PROD.baseUrl());
        builder.a(connectionPool.get());
        builder.a(converterFactory.get());
        builder.f(okHttpClient.get());
        return builder.d();
    }
}
