// Stand-in for the Facebook Audience Network Ad type: the common type of the stand-in ads.
package com.facebook.ads;

public interface Ad {
}
