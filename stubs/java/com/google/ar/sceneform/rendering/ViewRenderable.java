/*
 * Stand-in for com.google.ar.sceneform.rendering.ViewRenderable of Sceneform (not served): an
 * Android view shown in the scene. The view is inflated, kept and updated as on a device; nothing
 * draws it into the scene.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {

    public enum HorizontalAlignment { CENTER }

    public enum VerticalAlignment { BOTTOM }

    private final View view;

    private ViewRenderable(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Context context;
        private int resourceId;

        private Builder() {
        }

        public Builder setView(Context context, int resourceId) {
            this.context = context;
            this.resourceId = resourceId;
            return this;
        }

        /** How big the view is in the scene (metres); nothing draws it, so it is not kept. */
        public Builder setSizer(ViewSizer sizer) {
            return this;
        }

        public Builder setHorizontalAlignment(HorizontalAlignment alignment) {
            return this;
        }

        public Builder setVerticalAlignment(VerticalAlignment alignment) {
            return this;
        }

        /** The renderable of the inflated layout; failed if it can't be inflated. */
        public CompletableFuture<ViewRenderable> build() {
            final CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            try {
                future.complete(new ViewRenderable(LayoutInflater.from(context).inflate(resourceId, null)));
            }
            catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
