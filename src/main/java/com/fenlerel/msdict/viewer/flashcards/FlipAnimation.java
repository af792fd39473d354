/*
 * Animation that turns a view about the vertical axis through its pivot point, stepping the angle
 * linearly from fromDegrees to toDegrees as the animation runs.
 */
package com.fenlerel.msdict.viewer.flashcards;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation
{
    private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    /**
     * Created in initialize, so applyTransformation relies on initialize having run before the
     * first frame.
     */
    private Camera camera;

    public FlipAnimation(float fromDegrees,
                         float toDegrees,
                         float pivotX,
                         float pivotY)
    {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        final float fromDegrees = this.fromDegrees;
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

        final Matrix matrix = t.getMatrix();

        Camera camera = this.camera;
        // save and restore keep each frame's rotation from adding onto the Camera state left by
        // the previous frame.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the rotation and back after makes the view turn
        // around (pivotX, pivotY) rather than its top-left corner.
        matrix.preTranslate(-this.pivotX, -this.pivotY);
        matrix.postTranslate(this.pivotX, this.pivotY);
    }
    
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.camera = new Camera();
    }
}
