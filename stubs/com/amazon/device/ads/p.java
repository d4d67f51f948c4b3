// Stand-in for the Amazon Mobile Ads ad listener (obfuscated name p): loaded / failed.
package com.amazon.device.ads;

public interface p {
    void a(e_2 adLayout, w info);

    void a(e_2 adLayout, m error);
}
