// Stand-in for the garleno ad SDK (not served): anything an ad item can be made from. Only so the SDK pieces in
// src/main/java/com/garleno compile; nothing reaches them.
package com.garleno.sdk.core.model;

public interface AdSource {
}
