// Stand-in for the Audience Network ads SDK (com.facebook.ads), an ad service that is not had here. Java, as
// the app overrides its listener methods with both nullable and non-null Ad parameters.
// An ad, handed back to the listeners.
package com.facebook.ads;

public interface Ad {
}
