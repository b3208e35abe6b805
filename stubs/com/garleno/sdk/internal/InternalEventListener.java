// Stand-in for the garleno ad SDK (not served): listener for the SDK's internal events.
package com.garleno.sdk.internal;

public interface InternalEventListener {
}
