/*
 * Builds in matrix the transform from a descendant view's coordinates to parent's. It recurses up
 * the ancestors until it reaches parent, then applies each ancestor's scroll, position and own
 * matrix.
 */
package app.textinput;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

import com.google.android.material.textfield.TextInputLayout;

public abstract class DescendantOffsets {
    public static final ThreadLocal matrixHolder = new ThreadLocal();
    public static final ThreadLocal rectHolder = new ThreadLocal();

    public static void offsetDescendantMatrix(TextInputLayout parent, View child, Matrix matrix) {
        ViewParent parentView = child.getParent();
        if ((parentView instanceof View) && parentView != parent) {
            View vp = (View) parentView;
            offsetDescendantMatrix(parent, vp, matrix);
            matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
        }
        // Pre-operations apply first, so the child's steps run before its ancestors'. For example,
        // child at (10,20) inside a view scrolled by (0,5) that sits at (0,100) maps point (0,0)
        // to (10,115).
        matrix.preTranslate(child.getLeft(), child.getTop());
        if (!child.getMatrix().isIdentity()) {
            matrix.preConcat(child.getMatrix());
        }
    }
}
