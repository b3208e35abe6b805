/*
 * Builds NTLM handshake messages with the jCIFS library for Apache HttpClient. generateType1Msg
 * produces the opening negotiate message, and generateType3Msg decodes the server's Base64
 * challenge and answers it with the credentials. Both return Base64 text ready for an HTTP header.
 */
package com.talsafen.pts;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public final class JCIFSEngine implements NTLMEngine {
    /**
     * Fixed flag set sent in every Type 1 message.
     */
    private static final int TYPE_1_FLAGS = -1610055676;

    @Override
    public String generateType1Msg(String domain, String workstation) {
        return Base64.encode(new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray());
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
        try {
            Type2Message type2 = new Type2Message(Base64.decode(challenge));
            // The reply takes the challenge's flags ANDed with this mask, so any bit cleared by
            // the mask never appears in the answer.
            return Base64.encode(new Type3Message(type2, password, domain, username, workstation, type2.getFlags() & (-196609)).toByteArray());
        } catch (IOException exc) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", exc);
        }
    }
}
