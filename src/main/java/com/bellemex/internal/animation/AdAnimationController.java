/*
 * Maps animation names to Android Animation objects built by AdAnimationsHolder and fills an
 * AdAnimationObject with the in, out, expand and collapse animations for the current ad. Callers
 * set the expand direction and any parameters through setExpandDirection and addAnimationParams,
 * then call calculateAdAnimations. That method always uses fadeIn and fadeOut for in and out. It
 * derives expand and collapse from the expand direction only while the holder has no expand
 * animation yet. getAnimation matches names case-insensitively and reads numeric offsets from the
 * shared parameter map.
 */
package com.bellemex.internal.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.internal.entity.AdAnimationObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdAnimationController {

	/**
	 * Names accepted by getAnimation, compared without regard to case.
	 */
	public static final String ANIMATION_LEFT = "left";
	public static final String ANIMATION_RIGHT = "right";
	public static final String ANIMATION_LEFT_OUT = "leftOut";
	public static final String ANIMATION_RIGHT_OUT = "rightOut";

	public static final String ANIMATION_UP = "up";
	public static final String ANIMATION_UP_OUT = "upOut";
	public static final String ANIMATION_DOWN = "down";
	public static final String ANIMATION_DOWN_OUT = "downOut";

	public static final String ANIMATION_ROTATEX = "rotateX";
	public static final String ANIMATION_ROTATEY = "rotateY";

	public static final String ANIMATION_EXPAND_UP = "expandUp";
	public static final String ANIMATION_EXPAND_DOWN = "expandDown";
	public static final String ANIMATION_COLLAPSED_UP = "collapsedUp";
	public static final String ANIMATION_COLLAPSED_DOWN = "collapsedDown";

	public static final String ANIMATION_ZOOMIN = "zoomIn";
	public static final String ANIMATION_ZOOMOUT = "zoomOut";

	public static final String ANIMATION_FADEIN = "fadeIn";
	public static final String ANIMATION_FADEOUT = "fadeOut";

	public static final String ANIMATION_VERTICAL_SLIDE = "verticalSlide";
	
	/**
	 * Shared by every getAnimation call from this controller and kept until a key is replaced;
	 * values read as offsets must be strings holding an int.
	 */
	private Map<String, Object> animationParams = new HashMap<String,Object>();

	private AdAnimationObject adAnimation;
	private AnimationDirection expandDirection;
	private AdInfo currentAdInfo;

	public AdAnimationController() {

	}

	/**
	 * Calculate which animation to use for expanding a banner according to
	 * the expand direction.
	 */
	private void calculateExpandAnimation() {

		// expandDirection must be set first, and its string form is used as an animation name. A
		// value matching expandDown gives expandDown here and collapsedUp below; a name
		// getAnimation does not know gives AdAnimationsHolder.none().
		adAnimation.setExpandAnimation(getAnimation(expandDirection.toString(),
				animationParams));
		adAnimation
				.setCollapseAnimation(getAnimation(
						getCollapsedDirections(expandDirection.toString()),
						animationParams));
	}

	private Object findvalue(Map<?, ?> map, String value) {

		// Scans linearly so keys match without regard to case: a lookup of "deltaY" finds the key
		// "DeltaY". The first match in iteration order wins, and every key is cast to String.
		Iterator iterator = map.entrySet().iterator();
		Map.Entry<?, ?> entry;

		Object aValue = null;
		while (iterator.hasNext()) {
			entry = (Map.Entry<?, ?>) iterator.next();
			if (value.equalsIgnoreCase((String) entry.getKey())) {
				aValue = entry.getValue();
				break;
			}
		}
		return aValue;
	}

	/**
	 * Gets Alternative Animation Name if selected animation is in or values.
	 * 
	 * @param animationName
	 *            the animationName.
	 * 
	 * @return String alternative animation name as String.
	 */
	private String getAlternativeAnimation(String animationName) {

		String newAnimationName = animationName;

		// Maps an in-direction to its out counterpart, so "up" becomes upOut; any other name, out
		// names included, comes back unchanged.
		if (animationName.equalsIgnoreCase(ANIMATION_LEFT)) {

			newAnimationName = ANIMATION_LEFT_OUT;

		} else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT)) {

			newAnimationName = ANIMATION_RIGHT_OUT;

		} else if (animationName.equalsIgnoreCase(ANIMATION_UP)) {

			newAnimationName = ANIMATION_UP_OUT;

		} else if (animationName.equalsIgnoreCase(ANIMATION_DOWN)) {

			newAnimationName = ANIMATION_DOWN_OUT;
		}

		return newAnimationName;
	}

	private String getCollapsedDirections(String expandDirection) {

		if (expandDirection.equalsIgnoreCase(ANIMATION_EXPAND_DOWN)) {
			return ANIMATION_COLLAPSED_UP;

		} else if (expandDirection.equalsIgnoreCase(ANIMATION_EXPAND_UP)) {
			return ANIMATION_COLLAPSED_DOWN;

		} else {
			// Any other direction gives an empty name, which getAnimation turns into
			// AdAnimationsHolder.none().
			return "";
		}
	}

	public void addAnimationParams(String key, Object value) {
		if (animationParams == null) {
			animationParams = new HashMap<String,Object>();
		}
		// A later put with the same key replaces the earlier value.
		animationParams.put(key, value);
	}
	
	/**
	 * Perform animation calculation and sets them
	 * 
	 * @param adAnimationObject
	 *            - holder object
	 * @param adInfo
	 *            - current running ad.
	 */
	public AdAnimationObject calculateAdAnimations(
			AdAnimationObject adAnimationObject, AdInfo adInfo) {

		// Kept in fields so calculateExpandAnimation fills the same holder and getCurrentAdInfo
		// can return the ad.
		adAnimation = adAnimationObject;
		currentAdInfo = adInfo;

		// Default animation is fadeIn/fadeOut
		String inAnimation = ANIMATION_FADEIN;
		String outAnimation = ANIMATION_FADEOUT;

		// AnimationSet(true) makes the set share its interpolator with its child animations.
		AnimationSet newInAnimSet = new AnimationSet(true);
		newInAnimSet.addAnimation(getAnimation(inAnimation, animationParams));

		AnimationSet newOutAnimSet = new AnimationSet(true);
		newOutAnimSet.addAnimation(getAnimation(outAnimation, animationParams));

		// Launch expand animation calculation stage 2
		if (adAnimation.getExpandAnimation() == null) {
			// Runs only while the holder has no expand animation, so an expand and collapse pair
			// already set on it is kept across calls.
			calculateExpandAnimation();
		}

		// past all animations calculated
		adAnimation.setInAnimation(newInAnimSet);
		adAnimation.setOutAnimation(newOutAnimSet);

		return adAnimation;
	}

	/**
	 * Gets animation object for a given animation name.
	 * 
	 * @param name
	 *            the animation type.
	 * @param params
	 *            the animation parameters.
	 * 
	 * @return Animation animation to be performed.
	 */
	public Animation getAnimation(String name, Map<?, ?> params) {

		Animation anim = null;

		if (name.equalsIgnoreCase(ANIMATION_LEFT)) {

			anim = AdAnimationsHolder.leftIn();

		} else if (name.equalsIgnoreCase(ANIMATION_LEFT_OUT)) {

			anim = AdAnimationsHolder.leftOut();

		} else if (name.equalsIgnoreCase(ANIMATION_RIGHT)) {

			anim = AdAnimationsHolder.rightIn();

		} else if (name.equalsIgnoreCase(ANIMATION_RIGHT_OUT)) {

			anim = AdAnimationsHolder.rightOut();

		} else if (name.equalsIgnoreCase(ANIMATION_UP)) {
			Object value = findvalue(params, "deltaY");
			// A missing deltaY means offset 0. A present one must be a String that
			// Integer.parseInt accepts, so "40" gives bottomToUp(40), and a non-numeric string
			// throws NumberFormatException.
			anim = AdAnimationsHolder.bottomToUp(value != null ? Integer
					.parseInt((String) value) : 0);

		} else if (name.equalsIgnoreCase(ANIMATION_UP_OUT)) {
			Object value = findvalue(params, "deltaY");
			anim = AdAnimationsHolder.upToUp(value != null ? Integer
					.parseInt((String) value) : 0);

		} else if (name.equalsIgnoreCase(ANIMATION_DOWN)) {
			Object value = findvalue(params, "deltaY");
			anim = AdAnimationsHolder.upToBottom(value != null ? Integer
					.parseInt((String) value) : 0);

		} else if (name.equalsIgnoreCase(ANIMATION_DOWN_OUT)) {
			Object value = findvalue(params, "deltaY");
			anim = AdAnimationsHolder.bottomToBottom(value != null ? Integer
					.parseInt((String) value) : 0);

		} else if (name.equalsIgnoreCase(ANIMATION_ZOOMIN)) {

			anim = AdAnimationsHolder.zoomIn();

		} else if (name.equalsIgnoreCase(ANIMATION_ZOOMOUT)) {

			anim = AdAnimationsHolder.zoomOut();

		} else if (name.equalsIgnoreCase(ANIMATION_ROTATEX)) {

			// The two rotate names differ only in the axis handed to rotateIn.
			anim = AdAnimationsHolder
					.rotateIn(Rotate3dAnimation.ReferenceAxis.XDirection);

		} else if (name.equalsIgnoreCase(ANIMATION_ROTATEY)) {

			anim = AdAnimationsHolder
					.rotateIn(Rotate3dAnimation.ReferenceAxis.YDirection);

		} else if (name.equalsIgnoreCase(ANIMATION_EXPAND_UP)) {

			anim = AdAnimationsHolder.expandUp();

		} else if (name.equalsIgnoreCase(ANIMATION_EXPAND_DOWN)) {
			anim = AdAnimationsHolder.expandDown();
		} else if (name.equalsIgnoreCase(ANIMATION_COLLAPSED_UP)) {
			anim = AdAnimationsHolder.collapseUp();
		} else if (name.equalsIgnoreCase(ANIMATION_COLLAPSED_DOWN)) {
			anim = AdAnimationsHolder.collapseDown();
		} else if (name.equalsIgnoreCase(ANIMATION_FADEIN)) {
			anim = AdAnimationsHolder.fadeIn();
		} else if (name.equalsIgnoreCase(ANIMATION_FADEOUT)) {
			anim = AdAnimationsHolder.fadeOut();
		} else if (name.equalsIgnoreCase(ANIMATION_VERTICAL_SLIDE)) {
			Object fromYDelta = findvalue(params, "fromYDelta");
			Object toYDelta = findvalue(params, "toYDelta");
			// Each missing delta defaults to 0, so with only toYDelta "100" the slide runs from 0
			// to 100.
			anim = AdAnimationsHolder.verticalSlide(
					fromYDelta == null ? 0 : Integer.parseInt((String) fromYDelta),
					toYDelta != null ? Integer.parseInt((String) toYDelta) : 0);
		} else {

			// Unknown names, including the empty collapse name, fall back to none instead of null.
			anim = AdAnimationsHolder.none();
		}

		return anim;
	}

	/**
	 * Get the current adInfo.
	 * 
	 * @return the current adInfo as AdInfo
	 */
	public AdInfo getCurrentAdInfo() {
		return currentAdInfo;
	}

	/**
	 * Gets the expandDirection for Animation.
	 * 
	 * @return AnimationDirection animation Direction as AnimationDirection.
	 */
	public AnimationDirection getExpandDirection() {
		// Null until setExpandDirection is called; calculateAdAnimations needs it set whenever the
		// holder has no expand animation.
		return expandDirection;
	}

	/**
	 * Set the currentAdInfo.
	 * 
	 * @param currentAdInfo
	 *            the current adInfo as AdInfo.
	 * 
	 * @return void.
	 */
	public void setCurrentAdInfo(AdInfo currentAdInfo) {
		this.currentAdInfo = currentAdInfo;
	}

	/**
	 * sets the expandDirection for Animation
	 * 
	 * @param expandDirection
	 *            the expanded Direction
	 * 
	 * @return void.
	 */
	public void setExpandDirection(AnimationDirection expandDirection) {
		this.expandDirection = expandDirection;
	}
}
