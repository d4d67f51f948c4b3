// Stand-in for the Amazon Mobile Ads AdProperties passed on a load.
package com.amazon.device.ads;

public class AdProperties {
}
