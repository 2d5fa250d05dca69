/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members that
 * MainActivity calls. A load always hands over a loaded ad; showing one reports it as shown. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
