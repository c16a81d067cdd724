// Stand-in for the AdMob SDK's AdRequest: an ad service is not rebuilt here. A request carries
// nothing and is never sent.
package com.google.ads;

public class AdRequest {
}
