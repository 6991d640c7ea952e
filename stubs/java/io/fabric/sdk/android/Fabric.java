// A stand-in for the Fabric SDK's Fabric, written from its callers here: it starts no kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
