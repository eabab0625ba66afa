package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.lanmezo.universal.CrashReporter;

import e.b.a.g_2;

/**
 * Describes an AR popup by its type.
 */
@Keep
public final
class ArPopup {
	
	public enum Type {
		@g_2(name = "install") INSTALL,
		@g_2(name = "update") UPDATE,
		@g_2(name = "success") SUCCESS,
		@g_2(name = "cancel") CANCEL
	}
	
	/**
	 * The constructor is private, so these four shared instances are the only ones.
	 */
	public static final ArPopup INSTALL = new ArPopup(Type.INSTALL);
	
	public static final ArPopup UPDATE = new ArPopup(Type.UPDATE);
	
	public static final ArPopup SUCCESS = new ArPopup(Type.SUCCESS);
	
	public static final ArPopup CANCEL = new ArPopup(Type.CANCEL);
	
	@g_2(name = "type")
	private final Type type;
	
	private ArPopup(final Type type) {
		this.type = type;
	}
	
	/**
	 * Serialises through CrashReporter.JsonMapper with the type field only.
	 */
	public String toJson() {
		return CrashReporter.JsonMapper.toJson2(ArPopup.class, this);
	}
}
