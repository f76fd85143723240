// Stand-in for the Du ad SDK's load error (obfuscated name as the app calls it).
package com.duapps.ad;

public class a_2 {

    private final int code;
    private final String message;

    public a_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
