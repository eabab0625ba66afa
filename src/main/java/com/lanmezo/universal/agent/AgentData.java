/*
 * Turns a JSON:API identity response into one bundle of final fields: fromResponse unwraps the
 * Identity, then each resolve method scans the document's included array for the resources it
 * needs. Single links (consent, pincode) take the first matching resource, while integrations,
 * live OCR models and provider customizations take every included instance of their class.
 * Usecases are filtered by linked ids and by call distribution, and ACD usecases get a hash built
 * from the guest product, language and location.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolved agent data.
 */
class AgentData {
    final Identity identity;
    final JsonApi.Resource[] included;
    final Consent consent;

    final List<Usecase> usecases;
    final Code code;
    final List<ProviderCustomization> providerCustomizations;
    final List<OfflineMediaUsecase> offlineMediaUsecases;
    final List<LiveOcrModel> liveOcrModels;
    final List<Integration> integrations;

    private AgentData(Identity identity,
                      JsonApi.Resource[] included,
                      Consent consent,
                      List<Usecase> usecases,
                      Code code,
                      List<ProviderCustomization> providerCustomizations,
                      List<OfflineMediaUsecase> offlineMediaUsecases,
                      List<LiveOcrModel> liveOcrModels,
                      List<Integration> integrations) {
        this.identity = identity;
        this.included = included;
        this.consent = consent;
        this.usecases = usecases;
        this.code = code;
        this.providerCustomizations = providerCustomizations;
        this.offlineMediaUsecases = offlineMediaUsecases;
        this.liveOcrModels = liveOcrModels;
        this.integrations = integrations;
    }

    /**
     * Returns null when the response or its primary data is missing. When the identity has no
     * relationships or the document has no included array, only identity and included are set, and
     * every other field, lists included, is null rather than empty, so callers must check for
     * null.
     */
    static AgentData fromResponse(JsonApi.Document<Identity> response) {
        // Side effect of non parsed response or without meaningful data if exists.
        Identity identity = JsonApi.Document.dataOrNull(response);
        if (response == null || identity == null) {
            return null;
        }

        Identity.IdentityRelationships relationships = identity.relationships;
        JsonApi.Resource[] included = response.getIncluded();
        if (relationships == null || included == null) {
            return new AgentData(identity, included, null, null,
                    null, null, null, null, null);
        }

        // Each resolver below may loop over included and read relationships freely, because the
        // check above guarantees neither is null.
        Consent consent = resolveConsent(relationships, included);
        List<Usecase> usecases = resolveUsecases(relationships, included);
        Code code = resolveCode(relationships, included);
        List<ProviderCustomization> providerCustomizations =
                resolveProviderCustomizations(relationships, included);
        List<OfflineMediaUsecase> offlineMediaUsecases =
                resolveOfflineMediaUsecases(relationships, included);
        List<LiveOcrModel> liveOcrModels = resolveLiveOcrModels(relationships, included);
        List<Integration> integrations = resolveIntegrations(relationships, included);
        return new AgentData(identity, included, consent, usecases, code,
                providerCustomizations, offlineMediaUsecases, liveOcrModels, integrations);
    }

    /**
     * Wraps the first included resource matched by the pincode linkage in a Code. The match is
     * cast to Pincode, so the linked resource must be of that class. Returns null when there is no
     * link or no match.
     */
    private static Code resolveCode(Identity.IdentityRelationships relationships,
                                    JsonApi.Resource[] included) {
        JsonApi.Linkage linkage = JsonApi.Document.dataOrNull(relationships.pincode);
        if (linkage == null) {
            return null;
        }

        for (JsonApi.Resource resource : included) {
            if (linkage.matches(resource)) {
                return new Code((Pincode) resource);
            }
        }
        return null;
    }

    /**
     * Same lookup as resolveCode for the consent link, returning the first matched resource cast
     * to Consent, or null.
     */
    private static Consent resolveConsent(Identity.IdentityRelationships relationships,
                                          JsonApi.Resource[] included) {
        JsonApi.Linkage linkage = JsonApi.Document.dataOrNull(relationships.consent);
        if (linkage == null) {
            return null;
        }

        for (JsonApi.Resource resource : included) {
            if (linkage.matches(resource)) {
                return (Consent) resource;
            }
        }
        return null;
    }

    /**
     * Collects every Integration in included, in array order, without consulting any relationship;
     * the result is empty, never null.
     */
    private static List<Integration> resolveIntegrations(Identity.IdentityRelationships relationships,
                                                         JsonApi.Resource[] included) {
        List<Integration> integrations = new ArrayList<>();
        for (JsonApi.Resource resource : included) {
            if (resource instanceof Integration) {
                integrations.add((Integration) resource);
            }
        }
        return integrations;
    }

    /**
     * Collects every LiveOcrModel in included, in array order, regardless of relationships;
     * returns an empty list when none exist.
     */
    private static List<LiveOcrModel> resolveLiveOcrModels(Identity.IdentityRelationships relationships,
                                                           JsonApi.Resource[] included) {
        List<LiveOcrModel> liveOcrModels = new ArrayList<>();
        for (JsonApi.Resource resource : included) {
            if (resource instanceof LiveOcrModel) {
                liveOcrModels.add((LiveOcrModel) resource);
            }
        }
        return liveOcrModels;
    }

    /**
     * Works in two passes: gather the ids of linkages typed offline-media-usecases, then keep
     * included OfflineMediaUsecase resources whose id is in that list. Returns null when the
     * identity has no such relationship, and an empty list when links exist but nothing matches.
     */
    private static List<OfflineMediaUsecase> resolveOfflineMediaUsecases(Identity.IdentityRelationships relationships,
                                                                         JsonApi.Resource[] included) {
        JsonApi.Linkage[] linkages = JsonApi.Document.dataOrNull(relationships.offlineMediaUsecases);
        if (linkages == null) {
            return null;
        }

        List<String> ids = new ArrayList<>();
        for (JsonApi.Linkage linkage : linkages) {
            if (linkage.hasType("offline-media-usecases")) {
                ids.add(linkage.getId());
            }
        }

        List<OfflineMediaUsecase> offlineMediaUsecases = new ArrayList<>();
        for (JsonApi.Resource resource : included) {
            if (resource instanceof OfflineMediaUsecase) {
                OfflineMediaUsecase offlineMediaUsecase = (OfflineMediaUsecase) resource;
                if (ids.contains(offlineMediaUsecase.id)) {
                    offlineMediaUsecases.add(offlineMediaUsecase);
                }
            }
        }

        return offlineMediaUsecases;
    }

    /**
     * Collects every ProviderCustomization in included, in array order; the
     * provider-customizations relationship is not read.
     */
    private static List<ProviderCustomization> resolveProviderCustomizations(
            Identity.IdentityRelationships relationships, JsonApi.Resource[] included) {
        List<ProviderCustomization> providerCustomizations = new ArrayList<>();
        for (JsonApi.Resource resource : included) {
            if (resource instanceof ProviderCustomization) {
                providerCustomizations.add((ProviderCustomization) resource);
            }
        }
        return providerCustomizations;
    }

    /**
     * Works in three steps: collect linked usecase ids, find the guest product, language and
     * location the identity points to, then keep included usecases whose id is listed and whose
     * call distribution is CODE or ACD. Returns null when the identity has no usecases
     * relationship, even if a guest product is linked.
     */
    private static List<Usecase> resolveUsecases(Identity.IdentityRelationships relationships,
                                                 JsonApi.Resource[] included) {
        JsonApi.Linkage[] linkages = JsonApi.Document.dataOrNull(relationships.usecases);
        if (linkages == null) {
            return null;
        }

        List<String> ids = new ArrayList<>();
        for (JsonApi.Linkage linkage : linkages) {
            if (linkage.hasType("usecases")) {
                ids.add(linkage.getId());
            }
        }

        JsonApi.Linkage guestProductLinkage = JsonApi.Document.dataOrNull(relationships.guestProduct);
        JsonApi.Linkage guestLanguageLinkage = JsonApi.Document.dataOrNull(relationships.guestLanguage);
        JsonApi.Linkage guestLocationLinkage = JsonApi.Document.dataOrNull(relationships.guestLocation);
        Product guestProduct = null;
        Language guestLanguage = null;
        Location guestLocation = null;

        // Resolve resources bounded to relationships.
        for (JsonApi.Resource resource : included) {
            // The null check on each guest slot keeps the first matching resource, so a later
            // duplicate in the array is ignored.
            if (resource instanceof Product) {
                if (guestProductLinkage != null && guestProduct == null) {
                    Product product = (Product) resource;
                    if (guestProductLinkage.matches(product)) {
                        guestProduct = product;
                    }
                }
            } else if (resource instanceof Language) {
                if (guestLanguageLinkage != null && guestLanguage == null) {
                    Language language = (Language) resource;
                    if (guestLanguageLinkage.matches(language)) {
                        guestLanguage = language;
                    }
                }
            } else if (resource instanceof Location) {
                if (guestLocationLinkage != null && guestLocation == null) {
                    Location location = (Location) resource;
                    if (guestLocationLinkage.matches(location)) {
                        guestLocation = location;
                    }
                }
            }
        }

        // Infer usecases from relationships.
        Product.ProductRelationships productRelationships = guestProduct != null ?
                guestProduct.relationships : null;
        // The guest product's own usecase link adds one more id, so its usecase is kept even when
        // the identity's usecases list doesn't name it.
        JsonApi.Linkage productUsecaseLinkage = productRelationships != null ?
                JsonApi.Document.dataOrNull(productRelationships.usecase) : null;
        if (productUsecaseLinkage != null) {
            ids.add(productUsecaseLinkage.getId());
        }

        // Collect (and curate) usecases.
        List<Usecase> usecases = new ArrayList<>();
        // Each included Usecase is visited once, so it is added at most once per occurrence in the
        // array, even if its id appears twice in ids.
        for (JsonApi.Resource resource : included) {
            if (resource instanceof Usecase) {
                Usecase usecase = (Usecase) resource;
                if (ids.contains(usecase.id)) {
                    // A usecase with no call distribution, or one that matches neither case below,
                    // is dropped.
                    Usecase.CallDistribution distribution = usecase.getCallDistribution();
                    if (distribution != null) {
                        switch (distribution) {
                            case CODE:
                                usecases.add(usecase);
                                break;
                            // An ACD usecase is kept only when it is the guest product's usecase.
                            // guestProduct is non-null here because productUsecaseLinkage is only
                            // set from it.
                            case ACD:
                                if (productUsecaseLinkage != null &&
                                        productUsecaseLinkage.matches(usecase)) {
                                    String hash = guestProduct.attributes.hashValue;
                                    // The hash gains the language code and location id, with -1 in
                                    // place of whichever is absent, only when at least one of them
                                    // resolved. Example: product hash abc, language code en, no
                                    // location gives abc,en,-1; with neither resolved it stays
                                    // abc.
                                    if (guestLanguage != null || guestLocation != null) {
                                        hash = hash + "," + (guestLanguage != null ?
                                                guestLanguage.attributes.code : "-1") +
                                                "," + (guestLocation != null ?
                                                guestLocation.id : "-1");
                                    }
                                    // Writes into the included Usecase object itself, so the
                                    // response's included array sees the new hash too.
                                    usecase.attributes.hashValue = hash;
                                    usecases.add(usecase);
                                }
                                break;
                        }
                    }
                }
            }
        }

        return usecases;
    }
}
