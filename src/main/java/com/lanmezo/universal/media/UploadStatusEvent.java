package com.lanmezo.universal.media;

/**
 * Event carrying an upload status.
 */
public class UploadStatusEvent {

  /**
   * States reported for a picture upload as it is processed.
   */
  public static enum Status {
    /** Uploading the picture. */
    UPLOADING,

    /** Status - Cancelled. */
    CANCELLED,

    /** Upload was successful. */
    SUCCESS,

    /** Upload failed. */
    FAILURE,

    /** Rescheduled event. */
    RESCHEDULED;

  }

  private final Status status;

  UploadStatusEvent(MediaFilePair session, Metadata metadata, Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
