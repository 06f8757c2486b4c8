package com.solvetra.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeldaNixTVAuthTest {
    @Test
    public void withoutProviderAuthAnswersCodeZeroAtOnceAndWithOneItDelegates() {
        // Clears the singleton so getInstance builds one with no provider left over from another
        // test.
        SeldaNixTVAuth.sInstance = null;
        SeldaNixTVAuth auth = SeldaNixTVAuth.getInstance();
        assertSame(auth, SeldaNixTVAuth.getInstance());
        List<Integer> codes = new ArrayList<>();
        // With no provider the callback runs synchronously with code 0, and appEnd adds nothing.
        auth.auth(new AuthParams(), result -> codes.add(result.resultCode));
        auth.appEnd(1);
        assertEquals(List.of(0), codes);

        // a provider that refuses: auth and appEnd go to it
        List<String> calls = new ArrayList<>();
        auth.setTVAuth(new TVAuth() {
            public void auth(AuthParams params, AuthCallback callback) {
                calls.add("auth " + params.mac);
                AuthResult refused = new AuthResult();
                refused.setResultCode(-1);
                callback.onAuthResult(refused);
            }
            public void appEnd(int endType) { calls.add("end " + endType); }
        });
        AuthParams params = new AuthParams();
        params.mac = "aa";
        // Once a provider is set, both calls reach it and its result code (-1) is passed through
        // unchanged.
        auth.auth(params, result -> codes.add(result.resultCode));
        auth.appEnd(2);
        assertEquals(List.of(0, -1), codes);
        assertEquals(List.of("auth aa", "end 2"), calls);
        // Cleared again so the refusing provider does not leak into other tests.
        SeldaNixTVAuth.sInstance = null;
    }
}
