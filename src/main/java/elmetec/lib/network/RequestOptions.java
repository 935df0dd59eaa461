/*
 * Immutable set of display options for one ApiClient request, made through its Builder; both flags
 * default to false.
 */
package elmetec.lib.network;

public class RequestOptions {
    /**
     * Package-private and final, read only by ApiClient in the same package.
     */
    final boolean showLoading;
    final boolean showError;

    private RequestOptions(Builder builder) {
        showLoading = builder.showLoading;
        showError = builder.showError;
    }

    public static class Builder {
        private boolean showLoading;
        private boolean showError;

        public Builder showLoading(boolean showLoading) {
            this.showLoading = showLoading;
            return this;
        }

        public Builder showError(boolean showError) {
            this.showError = showError;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(this);
        }
    }
}
