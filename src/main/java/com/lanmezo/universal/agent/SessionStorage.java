/*
 * Persists the agent identity, code, consent and five entity lists in one private preferences
 * file, with one JSON string per key. Each getter returns null when its key is missing or holds
 * empty text. Otherwise it parses with an adapter taken from the shared Moshi at call time. Each
 * setter writes the serialized value, or removes the key when given null, and returns its
 * argument.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.util.CachedValue;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Stores agent data as JSON in shared preferences. A stored value that fails to parse
 * is moved to the same key prefixed with an underscore.
 */
class SessionStorage {
    /**
     * Writes use apply(), which updates the in-memory map at once and saves to disk in the
     * background, so a get right after a set in the same process sees the new value.
     */
    private final SharedPreferences preferences;
    /**
     * get() is called inside each read and write, never in the constructor, so no Moshi is
     * requested until data is first used.
     */
    private final CachedValue<Moshi> moshi;

    SessionStorage(Context context, CachedValue<Moshi> moshi) {
        // The application context is used so this long-held reference does not keep a
        // shorter-lived context, such as an activity, alive.
        this.preferences = context.getApplicationContext().getSharedPreferences("universal_agent_2", Context.MODE_PRIVATE);
        this.moshi = moshi;
    }

    /**
     * A missing key and a stored empty string both give null. When parsing throws, the raw text
     * goes to "_identity" and "identity" is removed in one edit. Later calls then return null
     * without parsing again, and any earlier "_identity" copy is overwritten.
     */
    Agent getIdentity() {
        final String json = this.preferences.getString("identity", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final JsonAdapter<Agent> adapter = moshi.get().adapter(Agent.class);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                preferences.edit().putString("_identity", json).remove("identity").apply();
                Universal.getLog().logThrowable(e);
                return null;
            }
        }

    }


    /**
     * Same read path as getIdentity, using key "code" and backup "_code".
     */
    Code getCode() {
        final String json = this.preferences.getString("code", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final JsonAdapter<Code> adapter = moshi.get().adapter(Code.class);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                preferences.edit().putString("_code", json).remove("code").apply();
                Universal.getLog().logThrowable(e);
                return null;
            }
        }
    }

    /**
     * Same read path as getIdentity, using key "consent" and backup "_consent".
     */
    Consent getConsent()  {
        final String json = this.preferences.getString("consent", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final JsonAdapter<Consent> adapter = moshi.get().adapter(Consent.class);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                preferences.edit().putString("_consent", json).remove("consent").apply();
                Universal.getLog().logThrowable(e);
                return null;
            }
        }
    }

    /**
     * The adapter is built from a parameterized List type, because List.class alone carries no
     * element type. A stored "[]" is not empty text, so it yields an empty list, not null. This
     * lets callers tell a saved empty list from nothing saved.
     */
    List<Integration> getIntegrationScopes() {
        final String json = this.preferences.getString("integration_scopes", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final ParameterizedType type = Types.newParameterizedType(List.class, Integration.class);
                final JsonAdapter<List<Integration>> adapter = moshi.get().adapter(type);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                // Unlike the single-object getters, this one logs before moving the value; the
                // stored result is the same.
                Universal.getLog().logThrowable(e);
                preferences.edit().putString("_integration_scopes", json).remove("integration_scopes").apply();
                return null;
            }
        }
    }


    /**
     * Uses key "ocr_short_model" and backup "_ocr_short_model"; the setter must write the same
     * key.
     */
    List<LiveOcrModel> getOcrShortModels() {
        final String json = this.preferences.getString("ocr_short_model", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final ParameterizedType type = Types.newParameterizedType(List.class, LiveOcrModel.class);
                final JsonAdapter<List<LiveOcrModel>> adapter = moshi.get().adapter(type);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                Universal.getLog().logThrowable(e);
                preferences.edit().putString("_ocr_short_model", json).remove("ocr_short_model").apply();
                return null;
            }
        }
    }


    /**
     * This key is hyphenated, "offline-media-usecases", unlike the underscored keys of the other
     * lists; its backup is "_offline-media-usecases".
     */
    List<OfflineMediaUsecase> getOfflineMediaUsecases() {
        final String json = this.preferences.getString("offline-media-usecases", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final ParameterizedType type = Types.newParameterizedType(List.class, OfflineMediaUsecase.class);
                final JsonAdapter<List<OfflineMediaUsecase>> adapter = moshi.get().adapter(type);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                Universal.getLog().logThrowable(e);
                preferences.edit().putString("_offline-media-usecases", json).remove("offline-media-usecases").apply();
                return null;
            }
        }
    }


    /**
     * Uses key "provider_customizations" and backup "_provider_customizations".
     */
    List<ProviderCustomization> getProviderCustomizations() {
        final String json = this.preferences.getString("provider_customizations", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final ParameterizedType type = Types.newParameterizedType(List.class, ProviderCustomization.class);
                final JsonAdapter<List<ProviderCustomization>> adapter = moshi.get().adapter(type);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                Universal.getLog().logThrowable(e);
                preferences.edit().putString("_provider_customizations", json).remove("provider_customizations").apply();
                return null;
            }
        }
    }


    /**
     * Uses key "usecases" and backup "_usecases".
     */
    List<Usecase> getUsecases() {
        final String json = this.preferences.getString("usecases", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                final ParameterizedType type = Types.newParameterizedType(List.class, Usecase.class);
                final JsonAdapter<List<Usecase>> adapter = moshi.get().adapter(type);
                return adapter.fromJson(json);
            } catch (final Exception e) {
                Universal.getLog().logThrowable(e);
                preferences.edit().putString("_usecases", json).remove("usecases").apply();
                return null;
            }
        }
    }


    /**
     * Null removes the key instead of writing the JSON literal null, so getIdentity returns null
     * through its empty-key path. No exception is caught here, so a serialization error reaches
     * the caller. The argument is returned, so a caller can store and assign in one expression.
     */
    Agent setIdentity(Agent identity) {
        if (identity == null) {
            this.preferences.edit().remove("identity").apply();
            return null;
        } else {
            final JsonAdapter<Agent> adapter = moshi.get().adapter(Agent.class);
            final String json = adapter.toJson(identity);
            this.preferences.edit().putString("identity", json).apply();
        }
        return identity;
    }


    /**
     * Same write rule as setIdentity, under key "code". The "_code" backup left by getCode is not
     * cleared by a later set.
     */
    Code setCode(Code code) {
        if (code == null) {
            this.preferences.edit().remove("code").apply();
            return null;
        } else {
            final JsonAdapter<Code> adapter = moshi.get().adapter(Code.class);
            final String json = adapter.toJson(code);
            this.preferences.edit().putString("code", json).apply();
        }
        return code;
    }




    /**
     * Same write rule as setIdentity, under key "consent".
     */
    Consent setConsent(Consent consent) {
        if (consent == null) {
            this.preferences.edit().remove("consent").apply();
            return null;
        } else {
            final JsonAdapter<Consent> adapter = moshi.get().adapter(Consent.class);
            final String json = adapter.toJson(consent);
            this.preferences.edit().putString("consent", json).apply();
        }
        return consent;
    }




    /**
     * Serializes with the same parameterized type the getter reads back. An empty list is written
     * as "[]" and reads back as an empty list.
     */
    List<Integration> setIntegrationScopes(List<Integration> entities)  {
        if (entities == null) {
            this.preferences.edit().remove("integration_scopes").apply();
            return null;
        } else {
            final ParameterizedType type = Types.newParameterizedType(List.class, Integration.class);
            final JsonAdapter<List<Integration>> adapter = moshi.get().adapter(type);
            final String json = adapter.toJson(entities);
            this.preferences.edit().putString("integration_scopes", json).apply();
        }
        return entities;
    }



    /**
     * Writes "ocr_short_model", the key getOcrShortModels reads.
     */
    List<LiveOcrModel> setOcrShortModels(List<LiveOcrModel> entities)  {
        if (entities == null) {
            this.preferences.edit().remove("ocr_short_model").apply();
            return null;
        } else {
            final ParameterizedType type = Types.newParameterizedType(List.class, LiveOcrModel.class);
            final JsonAdapter<List<LiveOcrModel>> adapter = moshi.get().adapter(type);
            final String json = adapter.toJson(entities);
            this.preferences.edit().putString("ocr_short_model", json).apply();
        }
        return entities;
    }



    /**
     * Writes the hyphenated key that getOfflineMediaUsecases reads.
     */
    List<OfflineMediaUsecase> setOfflineMediaUsecases(List<OfflineMediaUsecase> entities)  {
        if (entities == null) {
            this.preferences.edit().remove("offline-media-usecases").apply();
            return null;
        } else {
            final ParameterizedType type = Types.newParameterizedType(List.class, OfflineMediaUsecase.class);
            final JsonAdapter<List<OfflineMediaUsecase>> adapter = moshi.get().adapter(type);
            final String json = adapter.toJson(entities);
            this.preferences.edit().putString("offline-media-usecases", json).apply();
        }
        return entities;
    }



    /**
     * Writes "provider_customizations" for getProviderCustomizations.
     */
    List<ProviderCustomization> setProviderCustomizations(List<ProviderCustomization> entities)  {
        if (entities == null) {
            this.preferences.edit().remove("provider_customizations").apply();
            return null;
        } else {
            final ParameterizedType type = Types.newParameterizedType(List.class, ProviderCustomization.class);
            final JsonAdapter<List<ProviderCustomization>> adapter = moshi.get().adapter(type);
            final String json = adapter.toJson(entities);
            this.preferences.edit().putString("provider_customizations", json).apply();
        }
        return entities;
    }



    /**
     * Writes "usecases" for getUsecases.
     */
    List<Usecase> setUsecases(List<Usecase> entities)  {
        if (entities == null) {
            this.preferences.edit().remove("usecases").apply();
            return null;
        } else {
            final ParameterizedType type = Types.newParameterizedType(List.class, Usecase.class);
            final JsonAdapter<List<Usecase>> adapter = moshi.get().adapter(type);
            final String json = adapter.toJson(entities);
            this.preferences.edit().putString("usecases", json).apply();
        }
        return entities;
    }



}
