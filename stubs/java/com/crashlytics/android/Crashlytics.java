// A stand-in for the Crashlytics SDK's Crashlytics kit, written from its callers here: no crash
// reporting.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
