// Stand-in for the Amazon Mobile Ads ad properties (obfuscated name w) passed on a load.
package com.amazon.device.ads;

public class w {
}
