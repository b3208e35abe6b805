package com.talsafen.promtservicelib;

/**
 * The pronunciation service side of a connector (WordInfo.putForvo marks the words it can
 * pronounce). Every connector is one; no member of it is used yet.
 */
public interface IForvoConnector {
}
