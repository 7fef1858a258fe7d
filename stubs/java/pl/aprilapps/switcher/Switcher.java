/*
 * Stand-in for the Switcher library (pl.aprilapps:switcher), which no registry reachable here
 * serves. It holds only what OwnMainActivity and TntMainAcitivity call: a builder that takes the
 * content, error, progress and empty views, and show methods that make one of them visible and
 * hide the others.
 */
package pl.aprilapps.switcher;

import android.content.Context;
import android.view.View;

public class Switcher {
    private final View contentView, errorView, progressView, emptyView;

    private Switcher(Builder builder) {
        contentView = builder.contentView;
        errorView = builder.errorView;
        progressView = builder.progressView;
        emptyView = builder.emptyView;
    }

    public void showContentView() {
        show(contentView);
    }

    public void showProgressView() {
        show(progressView);
    }

    public void showErrorView() {
        show(errorView);
    }

    private void show(View shown) {
        for (View view : new View[]{contentView, errorView, progressView, emptyView}) {
            if (view != null) {
                view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
            }
        }
    }

    public static class Builder {
        private View contentView, errorView, progressView, emptyView;

        public Builder(Context context) {
        }

        public Builder addContentView(View view) {
            contentView = view;
            return this;
        }

        public Builder addErrorView(View view) {
            errorView = view;
            return this;
        }

        public Builder addProgressView(View view) {
            progressView = view;
            return this;
        }

        public Builder addEmptyView(View view) {
            emptyView = view;
            return this;
        }

        public Switcher build() {
            return new Switcher(this);
        }
    }
}
