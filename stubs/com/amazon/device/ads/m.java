// Stand-in for the Amazon Mobile Ads ad error (obfuscated name m); b() is its message.
package com.amazon.device.ads;

public class m {
    private final String message;

    public m(String message) {
        this.message = message;
    }

    public String b() {
        return message;
    }
}
