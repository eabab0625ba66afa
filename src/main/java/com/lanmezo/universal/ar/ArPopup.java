/*
 * Describes an AR popup by its type, using one shared constant per type. toJson serialises the
 * single type field through JsonMapper, with each Type written under its lowercase @Json name.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.lanmezo.universal.m.JsonMapper;

import com.squareup.moshi.Json;

/**
 * Describes an AR popup by its type.
 */
@Keep
public final
class ArPopup {
	
	public enum Type {
		@Json(name = "install") INSTALL,
		@Json(name = "update") UPDATE,
		@Json(name = "success") SUCCESS,
		@Json(name = "cancel") CANCEL
	}
	
	/**
	 * One shared instance per Type; the constructor is private, so these constants are the only
	 * values.
	 */
	public static final ArPopup INSTALL = new ArPopup(Type.INSTALL);
	
	public static final ArPopup UPDATE = new ArPopup(Type.UPDATE);
	
	public static final ArPopup SUCCESS = new ArPopup(Type.SUCCESS);
	
	public static final ArPopup CANCEL = new ArPopup(Type.CANCEL);
	
	@Json(name = "type")
	private final Type type;
	
	private ArPopup(final Type type) {
		this.type = type;
	}
	
	/**
	 * Serialises through JsonMapper with the type field only.
	 */
	public String toJson() {
		return JsonMapper.toJson(ArPopup.class, this);
	}
}
