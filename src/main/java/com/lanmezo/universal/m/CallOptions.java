/*
 * Mutable holder made only of fields for the state of one call screen: flags for call progress,
 * media and sharing, plus an optional location, attachment, AR config, proposition, title and URL.
 * Only enabled starts true, and CallContext sets it from the usecase's guest-pickup rule.
 */
package com.lanmezo.universal.m;

import android.location.Location;
import android.net.Uri;

import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.ui.ShareType;

public class CallOptions {
	public boolean enabled = true;
	public boolean finished;
	public boolean paused;
	public boolean muted;
    public boolean cameraFront;
    public boolean video;
    public boolean audio;
    public boolean sharing;
    public Location location;
	public Attachment attachment;
	public ShareType uiOptions;
	public ArConfig arConfig;
	public Proposition proposition;
	public String title;
	public boolean recording;
	public boolean reconnecting;
	public Uri url;
	public boolean ended;
	/**
	 * Which picker the call screen has open, and whether its share dialog shows.
	 */
	public boolean pickingPhoto;
	public boolean pickingPicture;
	public boolean pickingVideo;
	public boolean dialogShowing;

	/**
	 * A shared file: its URI, a kind code and whether it is still pending.
	 */
	public static class Attachment {
		public Uri uri;
		public int kind;
		public boolean pending;
	}
}
