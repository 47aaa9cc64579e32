/*
 * Static helpers for the session authentication protocol. The password is stretched into a key
 * with PBKDF2. Session id, numbers, timestamp and SHA-256 hashes of the offer and, optionally, the
 * answer are joined into newline-separated text. HMAC-SHA256 proves that text as lowercase hex.
 * verifyAnswer recomputes the proof to check a peer's answer. The class also draws random 12-digit
 * numbers and session ids.
 */
package com.solvotix.android;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Protocol{
    private static final SecureRandom RANDOM=new SecureRandom();
    private Protocol(){}
    public static byte[] passwordKey(char[] password) throws GeneralSecurityException{
        // A null result means no password. authenticationProof then yields "" and verifyAnswer
        // accepts only an empty proof.
        if(password==null||password.length==0)return null;
        if(password.length>256)throw new IllegalArgumentException("비밀번호는 256자까지 입력할 수 있습니다.");
        // Fixed salt, 180,000 iterations and a 256-bit output give a 32-byte key.
        PBEKeySpec specification=new PBEKeySpec(password,"SolvoTix-v1".getBytes(StandardCharsets.UTF_8),180_000,256);
        try{
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(specification).getEncoded();
        }finally{
            // This clears only the spec's own copy of the password, so the caller still owns and
            // must clear its array.
            specification.clearPassword();
        }
    }
    /**
     * The purpose line differs by whether an answer is present, so an offer proof cannot pass as
     * an answer proof.
     */
    public static String authenticationText(String sessionId,String dialedNumber,String phoneNumber,long sentAtMilliseconds,String offerJson,String answerJson)throws GeneralSecurityException{String purpose=answerJson==null?"SolvoTix-auth-v2":"SolvoTix-answer-v2";String base=purpose+"\n"+sessionId+"\n"+dialedNumber+"\n"+phoneNumber+"\n"+sentAtMilliseconds+"\n"+sha256(offerJson);
        return answerJson==null?base:base+"\n"+sha256(answerJson);}
    public static String authenticationProof(byte[] key,String text)throws GeneralSecurityException{if(key==null)return"";Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(key,"HmacSHA256"));return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));}
    public static boolean verifyAnswer(byte[] key,String sessionId,String dialedNumber,String phoneNumber,long sentAtMilliseconds,String offerJson,String messageType,String answerJson,int version,long echoedTimestamp,String answerProof)throws GeneralSecurityException{
        // Malformed, oversized, wrong-version answers and answers with a wrong echoed timestamp
        // are rejected before any MAC is computed.
        if(!"answer".equals(messageType)||answerJson==null||!answerJson.startsWith("v=0")||answerJson.length()>200_000||version!=2||echoedTimestamp!=sentAtMilliseconds||answerProof==null)return false;
        // 64 lowercase hex digits encode the 32-byte HMAC output.
        if(key==null)return answerProof.isEmpty();if(!answerProof.matches("[a-f0-9]{64}"))return false;String expected=authenticationProof(key,authenticationText(sessionId,dialedNumber,phoneNumber,echoedTimestamp,offerJson,answerJson));
        // MessageDigest.isEqual compares without exiting early at the first differing byte.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),answerProof.getBytes(StandardCharsets.US_ASCII));
    }
    public static boolean validTarget(String value){return value!=null&&value.matches("[0-9]{12}");}
    /**
     * Leading zeros are possible, and the result always passes validTarget.
     */
    public static String sourceNumber(){StringBuilder result=new StringBuilder(12);for(int i=0;i<12;i++)result.append(RANDOM.nextInt(10));return result.toString();}
    /**
     * 18 random bytes give 36 hex characters.
     */
    public static String sessionId(){byte[] bytes=new byte[18];RANDOM.nextBytes(bytes);return hex(bytes);}
    public static String sha256(String value)throws GeneralSecurityException{return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));}
    /**
     * Each byte becomes two lowercase digits, so 0xA5 becomes "a5".
     */
    public static String hex(byte[] bytes){char[] result=new char[bytes.length*2];char[]symbols="0123456789abcdef".toCharArray();for(int i=0;i<bytes.length;i++){int value=bytes[i]&255;result[i*2]=symbols[value>>>4];result[i*2+1]=symbols[value&15];}return new String(result);}
    public static void wipe(byte[] value){if(value!=null)Arrays.fill(value,(byte)0);}
}
