// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no
// registry here serves. The answer to a short-link request.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Lacks Firebase's getPreviewLink and getWarnings.
 */
public interface ShortDynamicLink {
    Uri getShortLink();
}
