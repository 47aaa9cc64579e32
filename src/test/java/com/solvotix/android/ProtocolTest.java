package com.solvotix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {
    private static final String DIALED = "123456789012", PHONE = "210987654321";

    @Test public void onlyTheGenuineAnswerProofPasses() throws Exception {
        byte[] key = Protocol.passwordKey("pc-secret".toCharArray());
        String answer = "v=0\r\na=candidate:1 1 tcp 1 127.0.0.1 9 typ host\r\n";
        String proof = Protocol.authenticationProof(key, Protocol.authenticationText("s", DIALED, PHONE, 1000, "offer", answer));
        assertTrue(Protocol.verifyAnswer(key, "s", DIALED, PHONE, 1000, "offer", "answer", answer, 2, 1000, proof));
        String forged = Protocol.authenticationProof(Protocol.passwordKey("guess".toCharArray()), Protocol.authenticationText("s", DIALED, PHONE, 1000, "offer", answer));
        assertFalse(Protocol.verifyAnswer(key, "s", DIALED, PHONE, 1000, "offer", "answer", answer, 2, 1000, forged));
        assertFalse(Protocol.verifyAnswer(key, "s", DIALED, PHONE, 1000, "offer", "answer", answer, 2, 1001, proof));
        assertFalse(Protocol.verifyAnswer(key, "s", PHONE, DIALED, 1000, "offer", "answer", answer, 2, 1000, proof));
        assertFalse(Protocol.verifyAnswer(null, "s", DIALED, PHONE, 1000, "offer", "answer", answer, 2, 1000, proof));
        assertTrue(Protocol.verifyAnswer(null, "s", DIALED, PHONE, 1000, "offer", "answer", answer, 2, 1000, ""));
        assertNull(Protocol.passwordKey(new char[0]));
    }
}
