/*
 * Lets HttpClient create NTLM authentication schemes backed by the jCIFS engine.
 */
package com.talsafen.pts;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {
    /**
     * Params are ignored; each call returns a new scheme with its own engine.
     */
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }
}
