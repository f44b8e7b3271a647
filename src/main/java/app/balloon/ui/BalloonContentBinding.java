/*
 * Wraps the balloon content layout: a FrameLayout root with a close icon, a RadiusLayout content
 * area, a body container, a message text view and a footer container. inflate inflates detached,
 * adds the root to the parent only when attachToParent is true, and then delegates to bind. bind
 * looks up the five children by id one after another and builds the binding only if every lookup
 * succeeds; otherwise it throws.
 */
package app.balloon.ui;

import balloonres.LayoutIds;
import balloonres.ViewIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.skydoves.balloon.radius.RadiusLayout;
import com.skydoves.balloon.vectortext.VectorTextView;

public final class BalloonContentBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final FrameLayout footerContainer;
    @NonNull
    public final FrameLayout headerContainer;
    @NonNull
    public final AppCompatImageView closeIcon;
    @NonNull
    public final FrameLayout bodyContainer;
    @NonNull
    public final RadiusLayout contentLayout;
    @NonNull
    public final VectorTextView messageText;

    private BalloonContentBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout headerContainer,
            @NonNull AppCompatImageView closeIcon,
            @NonNull RadiusLayout contentLayout,
            @NonNull FrameLayout bodyContainer,
            @NonNull VectorTextView messageText,
            @NonNull FrameLayout footerContainer) {
        this.rootView = rootView;
        this.headerContainer = headerContainer;
        this.closeIcon = closeIcon;
        this.contentLayout = contentLayout;
        this.bodyContainer = bodyContainer;
        this.messageText = messageText;
        this.footerContainer = footerContainer;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BalloonContentBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.balloon_content, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws NullPointerException at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BalloonContentBinding bind(@NonNull View rootView) {
        // The root is cast before any lookup, so a root that is not a FrameLayout fails with
        // ClassCastException rather than with the missing-view error.
        FrameLayout root = (FrameLayout) rootView;
        // id always holds the id of the lookup in progress, so after a failed lookup it names the
        // view that was missing.
        int id = ViewIds.close_icon;
        AppCompatImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
        if (closeIcon != null) {
            id = ViewIds.content_layout;
            RadiusLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout != null) {
                id = ViewIds.body_container;
                FrameLayout bodyContainer = ViewBindings.findChildViewById(rootView, id);
                if (bodyContainer != null) {
                    id = ViewIds.message_text;
                    VectorTextView messageText = ViewBindings.findChildViewById(rootView, id);
                    if (messageText != null) {
                        id = ViewIds.footer_container;
                        FrameLayout footerContainer =
                                ViewBindings.findChildViewById(rootView, id);
                        if (footerContainer != null) {
                            return new BalloonContentBinding(root, root, closeIcon, contentLayout, bodyContainer, messageText, footerContainer);
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. For example, if close_icon and content_layout
        // are found but body_container is not, id still holds body_container and the message
        // carries its full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
