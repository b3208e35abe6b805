package com.talsafen.pts;

import f.d.c_2;
import f.d.d_2;
import f.d.e_2;
import f.f.a_2;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM engine for Apache HttpClient's NTLMScheme.
 */
public final class JCIFSEngine implements NTLMEngine {
    private static final int TYPE_1_FLAGS = -1610055676;

    @Override
    public String generateType1Msg(String domain, String workstation) {
        return a_2.a(new c_2(TYPE_1_FLAGS, domain, workstation).e());
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
        try {
            d_2 type2 = new d_2(a_2.a(challenge));
            // The type 3 flags come from the server's type 2 message, with the bits of mask
            // -196609 cleared.
            return a_2.a(new e_2(type2, password, domain, username, workstation, type2.a() & (-196609)).i());
        } catch (IOException exc) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", exc);
        }
    }
}
