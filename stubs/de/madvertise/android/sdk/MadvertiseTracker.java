// Stand-in for the madvertise SDK's tracker: an ad service is not rebuilt here. The app only
// declares a field of this type.
package de.madvertise.android.sdk;

public class MadvertiseTracker {
}
