// Stand-in for the Audience Network ads SDK (com.facebook.ads), an ad service that is not had here. Java, as
// the app overrides its listener methods with both nullable and non-null Ad parameters.
// Why an ad did not load.
package com.facebook.ads;

public class AdError {
    static final AdError NO_FILL = new AdError("No ad to serve");

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
