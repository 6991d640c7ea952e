// A stand-in for the Fabric SDK's Kit, written from its callers here.
package io.fabric.sdk.android;

public abstract class Kit {
}
