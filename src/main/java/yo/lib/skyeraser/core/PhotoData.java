/*
 * Holds one photo being edited: the decoded photo and sky-mask bitmaps, the raw photo bytes, the
 * LandscapeInfo, decode values and an optional crop. Only the ints, the serialized LandscapeInfo,
 * the two Parcelables and the saved flag travel through a Parcel. Bitmaps, bytes, thumbnail and
 * editable do not, and the reading constructor must take values in the same order writeToParcel
 * puts them. The copy constructor and merge share references, so a bitmap recycled through one
 * object is recycled for every object holding it.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Locale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class PhotoData implements Parcelable {

	/**
	 * Not written to the Parcel, so these are null after unparceling.
	 */
	public transient Bitmap skyMaskBitmap, photoBitmap;

	@Nullable
	public Rect cropRect; // Might be null

	public LandscapeInfo landscapeInfo;

	public transient byte[] photoBytes; // null by default

	public Uri sourcePhotoUri;

	public int sampleSize;

	public int photoWidth;

	public int photoHeight;

	public int orientation;

	public transient Bitmap thumbnail;

	private boolean editable; // whether this photo data can be edited or not

	private boolean saved; // whether or not this PhotoData was saved

	/**
	 * Copies references, not pixels. photoBytes and saved are not copied, so the copy starts with
	 * null bytes and saved false.
	 */
	public PhotoData(PhotoData d) {
		// Copy constructor
		if (d == null)
			throw new IllegalArgumentException("Can't call copy constructor on null reference!");

		this.sampleSize = d.sampleSize;
		this.photoWidth = d.photoWidth;
		this.photoHeight = d.photoHeight;
		this.skyMaskBitmap = d.skyMaskBitmap;
		this.photoBitmap = d.photoBitmap;
		this.landscapeInfo = d.landscapeInfo;
		this.orientation = d.orientation;
		this.thumbnail = d.thumbnail;
		this.sourcePhotoUri = d.sourcePhotoUri;
		this.cropRect = d.cropRect;
		this.editable = d.editable;
	}

	public PhotoData() {

	}

	public PhotoData(LandscapeInfo landscapeInfo, Uri uri) {
		this.landscapeInfo = landscapeInfo;
		sourcePhotoUri = uri;
	}

	/**
	 * Takes from d only fields that are set, meaning non-zero ints and non-null references; for
	 * example, d.sampleSize 0 keeps the current sampleSize. orientation is always taken, even when
	 * 0, and editable and saved are left alone.
	 */
	public void merge(PhotoData d) {
		if (d.sampleSize != 0)
			sampleSize = d.sampleSize;
		if (d.photoHeight != 0)
			photoHeight = d.photoHeight;
		if (d.photoWidth != 0)
			photoWidth = d.photoWidth;
		orientation = d.orientation;
		if (d.landscapeInfo != null)
			landscapeInfo = d.landscapeInfo;
		if (d.photoBitmap != null)
			photoBitmap = d.photoBitmap;
		if (d.photoBytes != null)
			photoBytes = d.photoBytes;
		if (d.skyMaskBitmap != null)
			skyMaskBitmap = d.skyMaskBitmap;
		if (d.thumbnail != null)
			thumbnail = d.thumbnail;
		if (d.sourcePhotoUri != null)
			sourcePhotoUri = d.sourcePhotoUri;
		if (d.cropRect != null)
			cropRect = d.cropRect;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public PhotoData(Parcel in) {
		sampleSize = in.readInt();
		photoWidth = in.readInt();
		photoHeight = in.readInt();
		orientation = in.readInt();
		String serializedLandscapeInfo = in.readString();
		if (serializedLandscapeInfo != null) {
			landscapeInfo = new LandscapeInfo();
			landscapeInfo.deserialize(serializedLandscapeInfo);
			// Also adds the rebuilt info to LandscapeInfoCollection.geti().
			LandscapeInfoCollection.geti().put(landscapeInfo);
		}
		sourcePhotoUri = in.readParcelable(getClass().getClassLoader());
		cropRect = in.readParcelable(getClass().getClassLoader());
		// Stored as 1 or 0 by writeToParcel.
		saved = in.readInt() == 1;
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
				"%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b]", super.toString(),
				sourcePhotoUri, orientation, landscapeInfo, sampleSize, hasSourcePhotoUri());
	}

	@Override
	public void writeToParcel(Parcel p, int flag) {
		p.writeInt(sampleSize);
		p.writeInt(photoWidth);
		p.writeInt(photoHeight);
		p.writeInt(orientation);
		p.writeString(landscapeInfo.serializeToString());
		p.writeParcelable(sourcePhotoUri, 0);
		p.writeParcelable(cropRect, 0);
		p.writeInt(saved ? 1 : 0);
	}

	public static final Creator<PhotoData> CREATOR = new Creator<PhotoData>() {
		@Override
		public PhotoData createFromParcel(Parcel source) {
			return new PhotoData(source);
		}

		@Override
		public PhotoData[] newArray(int size) {
			return new PhotoData[size];
		}
	};

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean hasSourcePhotoUri() {
		return sourcePhotoUri != null;
	}

	public boolean isRecycled() {
		// True when no bitmap is held or when either held bitmap was recycled; for example,
		// photoBitmap null with a live skyMaskBitmap gives false.
		return (((skyMaskBitmap == null) && (photoBitmap == null)) || (skyMaskBitmap != null && skyMaskBitmap.isRecycled())
				|| (photoBitmap != null && photoBitmap.isRecycled()));
	}

	/**
	 * Nulls each field after recycling it, so isRecycled reports true afterwards.
	 */
	public void recycleBitmaps() {
		if (skyMaskBitmap != null) {
			skyMaskBitmap.recycle();
			skyMaskBitmap = null;
		}
		if (photoBitmap != null) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

}
