// Stand-in for Fabric's Kit: a marker base class; no crash reporting here.
package io.fabric.sdk.android;

public abstract class Kit {
}
