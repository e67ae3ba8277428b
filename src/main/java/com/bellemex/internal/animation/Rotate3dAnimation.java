package com.bellemex.internal.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on a reference axis between two specified angles. This animation also adds a translation
 * on the Z axis (depth) to improve the effect.
 *
 */
public class Rotate3dAnimation extends Animation {
    public enum ReferenceAxis {
	XDirection, YDirection, ZDirection
    };

    private final float fromDegrees;
    private final float toDegrees;
    /**
     * These are not final because initialize replaces them with the view's center.
     */
    private float centerX;
    private float centerY;
    private final float depthZ;
    private final boolean reverse;
    private Camera camera;
    private final ReferenceAxis referenceAxis;

    /**
     * Creates a new 3D rotation on the given reference axis. The rotation is defined by its start angle and its end angle. Both
     * angles are in degrees. The rotation occurs around the center of the view, at a distance Z from the camera if the rotation
     * is reversed, the Z axis position is reversed
     * 
     * @param fromDegrees
     *            the start angle of the 3D rotation.
     * @param toDegrees
     *            the end angle of the 3D rotation
     * @param centerX
     *            the X center of the 3D rotation
     * @param centerY
     *            the Y center of the 3D rotation
     * @param depthZ
     *            the Z translation of the 3D rotation
     * @param reverse
     *            true if the translation should be reversed
     * @param referenceAxis
     *            the axis to rotate around
     */

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse, ReferenceAxis referenceAxis) {

	super();

	this.fromDegrees = fromDegrees;
	this.toDegrees = toDegrees;
	this.centerX = centerX;
	this.centerY = centerY;
	this.depthZ = depthZ;
	this.reverse = reverse;
	this.referenceAxis = referenceAxis;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
	final float fromDegrees = this.fromDegrees;
	// Linear interpolation between the angles, e.g. 0 to 90 at time 0.5 gives 45.
	float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

	final Matrix matrix = t.getMatrix();

	// The camera state is saved and restored each frame so rotations and translations do not build
	// up across frames.
	camera.save();

	// With reverse, depth grows from 0 to depthZ. Otherwise it shrinks from depthZ to 0.
	if (reverse) {
	    camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
	} else {
	    camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
	}

	switch (referenceAxis) {

	case XDirection:
	    camera.rotateX(degrees);
	    break;

	case YDirection:
	    camera.rotateY(degrees);
	    break;

	case ZDirection:
	    camera.rotateZ(degrees);
	    break;
	}

	camera.getMatrix(matrix);
	camera.restore();

	// Shifting by the center before and after the camera matrix makes the rotation pivot on the
	// view center instead of the top-left corner.
	matrix.preTranslate(-this.centerX, -this.centerY);
	matrix.postTranslate(this.centerX, this.centerY);
    }

    /**
     * The camera is created only here, so applyTransformation must not run before initialize.
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
	super.initialize(width, height, parentWidth, parentHeight);
	// Integer division, e.g. a width of 301 gives 150. This overrides the center passed to the
	// constructor.
	this.centerX = width / 2;
	this.centerY = height / 2;
	this.camera = new Camera();
    }
}
