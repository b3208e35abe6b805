// Stand-in for the garleno ad SDK (not served): listener for an ad view's state changes.
package com.garleno.sdk.state;

public interface StateListener {
}
