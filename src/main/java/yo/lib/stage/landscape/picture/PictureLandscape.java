/*
 * Shows one photo as the landscape's land, with an optional classic sky part added first in
 * doInit. The land is a season book whose URL delegate returns the photo URL for every season tag.
 * Its load delegate builds a PictureSeasonLoadTask, and its change events copy the book's load
 * error into the landscape's content error. Ambient light from the stage model tints the book's
 * display object at init and on light deltas. Land-point alpha is the highest pixel alpha found by
 * hit-testing the land content.
 */
package yo.lib.stage.landscape.picture;

import rs.lib.color.VectorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.Container;
import rs.lib.display.DisplayObject;
import rs.lib.display.HitTester;
import rs.lib.display.PixelSource;
import rs.lib.sprite.SpriteLoadTask;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.SeasonBook;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.ClassicSkyLandscapePart;

public class PictureLandscape extends Landscape {
	private LandSeasonBook mySeasonBook;
	/**
	 * The tag is ignored, so every season maps to the same photo URL.
	 */
	private SeasonBook.SeasonToUrl myDelegateSeasonToUrl = new SeasonBook.SeasonToUrl() {
		@Override
		public String get (String tag) {
			return info.getPhotoUrl();
		}
    };

	private SeasonBook.SeasonToLoadTask myDelegateSeasonToLoadTask = new SeasonBook.SeasonToLoadTask() {

		@Override
		public SpriteLoadTask create(Container landContent, String seasonString) {
			SpriteLoadTask result;
			// Once the landscape is disposed the delegate returns null instead of building a new
			// load task.
			if (myIsDisposed) {
				result = null;
			} else {
				result = new PictureSeasonLoadTask(landContent, info);
			}
			return result;
		}
	};
	private EventListener onSeasonBookChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Exception error = mySeasonBook.getSeasonLoadError();
			setContentError(error);
		}
	};
	private float[] ambientLightVector = VectorUtil.create();


    /**
     * These parallax values go with the book's parallax distance of 1000 set in doInit.
     */
    public PictureLandscape() {
        setLandParallaxRadiusVector(0, 0);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1000);
    }

    @Override
    protected void doInit() {
		if (info.wantSky()) {
			ClassicSkyLandscapePart skyPart = new ClassicSkyLandscapePart("sky", "land");
			myRootPart.add(skyPart);
		}

		mySeasonBook = new LandSeasonBook("landSeasonBook");
		mySeasonBook.delegateSeasonToUrl = myDelegateSeasonToUrl;
		mySeasonBook.delegateSeasonToLoadTask = myDelegateSeasonToLoadTask;
		mySeasonBook.setParallaxDistance(1000);
		mySeasonBook.onChange.addListener(onSeasonBookChange);
		getLand().add(mySeasonBook);
		// updateLight reads mySeasonBook, so it can only run after the book exists; this first
		// call covers the time before any light delta arrives.
		updateLight();
    }

	@Override
	protected void doDispose() {
		// The listener is removed before base disposal, so later book changes no longer update the
		// content error.
		mySeasonBook.onChange.removeListener(onSeasonBookChange);
		super.doDispose();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();
		}
	}

	private void updateLight() {
		int ambient = getStageModel().light.getAmbientLightColor();
		DisplayObject dob = mySeasonBook.getDob();
		// The vector field is reused on every update rather than allocated each time.
		VectorUtil.setFromColor(ambientLightVector, ambient);
		VectorUtil.applyLight(dob, ambientLightVector);
	}

	@Override
	public boolean wantSky () {
		return info.wantSky();
	}

	@Override
	public float getVectorScale() {
		return 1;
	}

	@Override
	protected float doGetLandPointAlpha(float localX, float localY) {
		// maxAlpha starts at 0, so a point that hits no pixel reports fully transparent.
		PixelTransparencyImageHitCallback callback = new PixelTransparencyImageHitCallback();
		stage.hitTest (myLandPart.getContentContainer(), localX, localY, callback);
		return callback.maxAlpha;
	}

	private class PixelTransparencyImageHitCallback extends HitTester.HitCallback {
		public float maxAlpha = 0;

		@Override
		public void process(PixelSource pixels, int px, int py) {
			int c = pixels.readPixel(px, py);
			// The unsigned shift takes the top byte as a 0..255 value, never negative; for example
			// 0x80FFFFFF gives 128/255, about 0.502.
			float a = (c >>> 24)/255f;
			if (a > maxAlpha) {
				maxAlpha = a;
			}
		}
	}

}
