// Stand-in for the Du ad SDK's native ad listener (obfuscated name as the app calls it).
package com.duapps.ad;

public interface c_2 {

    void onAdLoaded(e ad);

    void onError(e ad, a_2 error);

    void onClick(e ad);
}
