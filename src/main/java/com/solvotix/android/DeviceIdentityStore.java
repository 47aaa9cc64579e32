/*
 * Loads or creates this phone's identity, a 12-digit number plus an owner token made from 32
 * random bytes, kept as the single entry of an encrypted SavedPcStore. Both public methods hold a
 * static lock, so every instance in the process is serialized. replaceCollision re-reads the
 * stored identity first, so a collision report about an identity that was already replaced changes
 * nothing.
 */
package com.solvotix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

final class DeviceIdentityStore{
    static final String PREFS="solvotix_device_identity";static final String ALIAS="com.solvotix.android.device_identity.v1";
    private static final SecureRandom RANDOM=new SecureRandom();private static final Object LOCK=new Object();
    private final SavedPcStore encrypted;private final SharedPreferences preferences;
    DeviceIdentityStore(Context context){this(context,PREFS,ALIAS);}
    DeviceIdentityStore(Context context,String preferences,String alias){encrypted=new SavedPcStore(context,preferences,alias);this.preferences=context.getSharedPreferences(preferences,Context.MODE_PRIVATE);}
    Identity loadOrCreate()throws Exception{synchronized(LOCK){List<SavedPcStore.Entry>entries=encrypted.list();
        // A fresh install has no entries and no stored ciphertext key. If ciphertext exists but no
        // entries can be listed, the data is unreadable, so the code falls through to the size
        // check and throws instead of overwriting it.
        if(entries.isEmpty()&&!preferences.contains(SavedPcStore.CIPHERTEXT))return create(null);
        if(entries.size()!=1)throw invalid();SavedPcStore.Entry entry=entries.get(0);
        // 32 bytes in unpadded base64 need ceil(32*4/3) = 43 characters.
        if(!"phone-v1".equals(entry.name)||!entry.password.matches("[A-Za-z0-9_-]{43}"))throw invalid();
        // The owner token must be the canonical unpadded URL-safe encoding of exactly 32 bytes.
        byte[]bytes=Base64.decode(entry.password,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        // 43 characters carry 258 bits, so the last 2 must be zero. Re-encoding rejects any other
        // spelling of the same bytes.
        try{if(bytes.length!=32||!entry.password.equals(Base64.encodeToString(bytes,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING)))throw invalid();}
        finally{Arrays.fill(bytes,(byte)0);}return new Identity(entry.pcNumber,entry.password);}}
    Identity replaceCollision(Identity collision)throws Exception{synchronized(LOCK){Identity current=loadOrCreate();
        return current.number.equals(collision.number)&&current.ownerToken.equals(collision.ownerToken)?create(current.number):current;}}
    /**
     * With excluded null, equals never matches, so a single draw is taken. Otherwise the code
     * redraws until the number differs from the colliding one.
     */
    private Identity create(String excluded)throws Exception{String number;do number=Protocol.sourceNumber();while(number.equals(excluded));
        byte[]bytes=new byte[32];RANDOM.nextBytes(bytes);String token;try{token=Base64.encodeToString(bytes,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);}
        finally{Arrays.fill(bytes,(byte)0);}encrypted.replaceOnly(number,"phone-v1",token);return new Identity(number,token);}
    /**
     * The message says the existing data is kept. Callers get this exception rather than a
     * silently replaced identity.
     */
    private static Exception invalid(){return new Exception("휴대폰 등록 정보를 읽을 수 없습니다. 기존 정보는 유지됩니다.");}
    static final class Identity{final String number;final String ownerToken;Identity(String number,String ownerToken){this.number=number;this.ownerToken=ownerToken;}}
}
