package com.lanmezo.universal.ar;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmezo.universal.api.JsonApi;

import com.squareup.moshi.Json;

import java.io.ByteArrayOutputStream;

/**
 * Picture object exchanged with the back-end services.
 */
public
class PictureUpload implements JsonApi.Resource {
	
	@NonNull
	@Json(name = "type")
	final String type;
	
	@Nullable
	@Json(name = "id")
	final String id;
	
	@NonNull
	@Json(name = "attributes")
	final Attributes attributes;
	
	/**
	 * The type is always "upload-pictures". Built pictures always pass a null id.
	 */
	private PictureUpload(final String id, final Attributes attributes) {
		type = "upload-pictures";
		this.id = id;
		this.attributes = attributes;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getType() {
		return type;
	}
	
	public static
	class Builder {
		@NonNull
		private final String base64;
		
		@Nullable
		private Double latitude;
		
		@Nullable
		private Double longitude;
		
		@NonNull
		private final String caseReportId;
		
		/**
		 * Kept by reference, so later changes to the array show in build().
		 */
		private ArPosition[] measures;
		
		public Builder(final @NonNull String caseReportId,
		               final @NonNull Bitmap bitmap) {
			// The bitmap is encoded right away at JPEG quality 90 on the calling thread, so it can
			// be changed or recycled after construction.
			this.caseReportId = caseReportId;
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			// Flag 0 is Base64.DEFAULT, which wraps the output with newlines.
			base64 = Base64.encodeToString(stream.toByteArray(), 0);
		}
		
		/**
		 * It can be called repeatedly; each call shares the same base64 string and measures array.
		 */
		public PictureUpload build() {
			final Attributes attributes
					= new Attributes(base64, caseReportId, latitude, longitude, measures);
			return new PictureUpload(null, attributes);
		}
		
		/**
		 * Geo-location of the Picture.
		 *
		 * @param lat the latitude
		 * @param lng the longitude
		 * @return the same {@link Builder} object
		 */
		public Builder setLocation(final Double lat, final Double lng) {
			// Either value may be null and stays absent from the attributes.
			latitude = lat;
			longitude = lng;
			return this;
		}
		
		/**
		 * Optional ordered list of 3D coordinates on the image.
		 *
		 * @param measures the values or null
		 * @return the same {@link Builder} object
		 */
		public Builder setMeasures(final ArPosition[] measures) {
			this.measures = measures;
			return this;
		}
	}
	
	static
	class Attributes {
		@Json(name = "origin")
		final String origin;
		
		@NonNull
		@Json(name = "content")
		final String base64;
		
		@NonNull
		@Json(name = "case-id")
		final String caseReportId;
		
		@Nullable
		@Json(name = "latitude")
		final Double lat;
		
		@Nullable
		@Json(name = "longitude")
		final Double lng;
		
		@Json(name = "measures")
		final ArPosition[] measures;
		
		/**
		 * Picture is captured from a measurement.
		 *
		 * @param caseReportId the report identifier
		 * @param lat          the latitude or null
		 * @param lng          the longitude or null
		 */
		Attributes(final @NonNull String base64,
		           final @NonNull String caseReportId,
		           final @Nullable Double lat,
		           final @Nullable Double lng,
		           final ArPosition[] measures) {
			// The origin is always "measure", whatever produced the bitmap.
			origin = "measure";
			this.base64 = base64;
			this.caseReportId = caseReportId;
			this.lat = lat;
			this.lng = lng;
			this.measures = measures;
		}
	}
}
