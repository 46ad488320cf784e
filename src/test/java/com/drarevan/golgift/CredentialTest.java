/*
 * Checks Credential's parsing of a token response, its stored copy, its form bodies and its
 * premium window. fromJSON gives null when refresh_token is missing or expires_in is not a number,
 * and a lifetime of zero or less counts as expired at once. What save() writes is read back by
 * saved() until delete(). Login and refresh bodies are form-url-encoded, and isPremium holds only
 * while the present lies inside the saved period.
 */
package com.drarevan.golgift;

import com.drarevan.golgift.model.Credential;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the stored login session. */
public class CredentialTest extends AppTestSupport {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;

    private static Credential credential(Object expiresIn) throws Exception {
        // The refresh token contains '/', '+' and '=', so its encoding can be checked as %2F, %2B
        // and %3D.
        return Credential.fromJSON(new JSONObject().put("access_token", "acc").put("refresh_token", "r/+=")
                .put("expires_in", expiresIn));
    }

    @Test
    public void tokenLifetimeComesFromExpiresIn() throws Exception {
        assertFalse(credential(3600).isAccessTokenExpired());
        assertTrue(credential(0).isAccessTokenExpired());
        assertTrue(credential(-60).isAccessTokenExpired());
        assertNull(Credential.fromJSON(new JSONObject().put("access_token", "acc").put("expires_in", 60)));
        // A text lifetime gives null rather than an exception.
        assertNull(credential("soon"));
    }

    @Test
    public void savedCredentialSurvivesUntilDeleted() throws Exception {
        assertNull(Credential.saved());
        credential(3600).save();
        Credential back = Credential.saved();
        assertEquals("acc", back.getAccessToken());
        assertFalse(back.isAccessTokenExpired());
        assertEquals("grant_type=refresh_token&refresh_token=r%2F%2B%3D", Credential.getRefreshLoginParams(back));
        Credential.delete();
        assertNull(Credential.saved());
    }

    @Test
    public void loginBodyIsUrlEncoded() {
        // '+' becomes %2B, '@' %40, '&' %26 and '=' %3D. A space becomes '+' and '%' becomes %25.
        assertEquals("grant_type=password&username=a%2Bb%40shop.example&password=p%26w%3D1+%25",
                Credential.getLoginParams("a+b@shop.example", "p&w=1 %"));
    }

    @Test
    public void premiumOnlyInsideItsPeriod() throws Exception {
        Credential credential = credential(3600);
        assertFalse(credential.isPremium());
        long now = System.currentTimeMillis();
        credential.savePremium(new Date(now - DAY), new Date(now + DAY));
        assertTrue(credential.isPremium());
        // savePremium also stores the period, since the copy read back is premium too.
        assertTrue(Credential.saved().isPremium());
        // A period that begins tomorrow, one that ended yesterday, and null dates are all not
        // premium.
        credential.savePremium(new Date(now + DAY), new Date(now + 2 * DAY));
        assertFalse(credential.isPremium());
        credential.savePremium(new Date(now - 2 * DAY), new Date(now - DAY));
        assertFalse(Credential.saved().isPremium());
        credential.savePremium(null, null);
        assertFalse(Credential.saved().isPremium());
    }
}
