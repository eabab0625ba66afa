/*
 * Builds the body of an upload request for a picture group in a JSON:API-like shape. data holds
 * the type "upload-picture-groups", attributes with reference, case-id and count, and
 * relationships with a usecase linkage. Key names come from the @Json annotations, and toString
 * gives a compact form for logs, not the serialized body.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class UploadRequest {

  @Json(name = "data")
  final RequestData data;

  /**
   * count is taken from the caller as is and is not derived from the metadata.
   */
  public UploadRequest(Metadata metadata, int count) {
    this.data = new RequestData(metadata, count);
  }

  @Override
  public String toString() {
    return "Request{" + "data:" + data + '}';
  }

  public static class RequestData {

    @Json(name = "type")
    private final String type;

    @Json(name = "attributes")
    private final Attributes attributes;

    @Json(name = "relationships")
    private final Relationships relationships;

    public RequestData(Metadata metadata, int count) {
      this.type = "upload-picture-groups";
      this.attributes = new Attributes(metadata, count);
      this.relationships = new Relationships(metadata);
    }

    @Override
    public String toString() {
      return "{" + "attributes:" + attributes + "relationships:" + relationships + '}';
    }

    static class Relationships {

      @Json(name = "usecase")
      final JsonApi.Document<JsonApi.Linkage> usecase;

      Relationships(Metadata metadata) {
        // The use case id is turned into a string by concatenation, so id 7 becomes the linkage id
        // "7" of type "usecases", wrapped as a document.
        this.usecase = JsonApi.wrap(JsonApi.Linkage.create(metadata.getUsecaseId() + "", "usecases"));
      }

      @Override
      public String toString() {
        return "{" + "usecase:" + usecase + '}';
      }

    }

    static class Attributes {

      @Json(name = "reference")
      final String reference;

      @Json(name = "case-id")
      final String caseReportId;

      @Json(name = "count")
      final int count;

      Attributes(Metadata metadata, int count) {
        this.reference = metadata.reference;
        this.caseReportId = metadata.caseReportId;
        this.count = count;
      }

      @Override
      public String toString() {
        return "{" + "count:" + count + "case-id:" + caseReportId + "reference:" + reference + "}";
      }

    }

  }
}
