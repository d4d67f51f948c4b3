// Stand-in for the Amazon Mobile Ads Ad: the ad that a listener is told about.
package com.amazon.device.ads;

public interface Ad {
}
