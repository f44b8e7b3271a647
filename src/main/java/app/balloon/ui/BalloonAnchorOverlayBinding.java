/*
 * Wraps a layout whose root view is itself a BalloonAnchorOverlayView, exposing that one view both
 * as the binding root and as the balloonAnchorOverlay field. inflate always inflates detached,
 * adds the root to the parent only when asked, and then hands it to bind, which casts it.
 */
package app.balloon.ui;

import balloonres.LayoutIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.skydoves.balloon.overlay.BalloonAnchorOverlayView;

public final class BalloonAnchorOverlayBinding implements ViewBinding {
    @NonNull
    private final BalloonAnchorOverlayView rootView;
    @NonNull
    public final BalloonAnchorOverlayView balloonAnchorOverlay;

    private BalloonAnchorOverlayBinding(
            @NonNull BalloonAnchorOverlayView rootView,
            @NonNull BalloonAnchorOverlayView balloonAnchorOverlay) {
        this.rootView = rootView;
        this.balloonAnchorOverlay = balloonAnchorOverlay;
    }

    @NonNull
    @Override
    public BalloonAnchorOverlayView getRoot() {
        return rootView;
    }

    @NonNull
    public static BalloonAnchorOverlayBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.balloon_anchor_overlay, parent, false);
        if (attachToParent) {
            // With attachToParent true, a null parent throws NullPointerException here, because
            // the nullable parent is dereferenced.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BalloonAnchorOverlayBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of any other view type fails this cast with ClassCastException.
        BalloonAnchorOverlayView balloonAnchorOverlay = (BalloonAnchorOverlayView)rootView;
        return new BalloonAnchorOverlayBinding(
                (BalloonAnchorOverlayView)rootView, balloonAnchorOverlay);
    }
}
