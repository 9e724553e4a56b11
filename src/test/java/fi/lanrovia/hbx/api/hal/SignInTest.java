/*
 * Signs in through BackendTestSupport and follows the root's xrtv:me link with HalReader. With the
 * token stored, the account resource loads. Once the token is removed, or after a refused sign-in,
 * the same link gives a null body and a 401 code on the reader.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends BackendTestSupport {

    @Test
    public void acceptedSignInSendsTheTokenToTheAccountResources() throws Exception {
        signIn("demo", "demo1234");
        // A reader built after sign-in can load the account resource, so it sends the token stored
        // under xrtv.
        HalReader xrtv = new HalReader(context, "xrtv");
        ReadableRepresentation root = xrtv.getHal(HttpClientHelper.getServiceUrl(context));
        ReadableRepresentation me = xrtv.getHal(root.getLinkByRel("xrtv:me").getHref());

        // The demo account's profile language is fi.
        assertEquals("fi", me.getValue("profileLanguage"));

        // The token is removed, and the signedOut reader is built afterwards, so it has no token
        // to send.
        xrtv.removeContextToken("xrtv");
        HalReader signedOut = new HalReader(context, "xrtv");
        // getHal gives null on the refusal, and the code stays on the reader.
        assertNull(signedOut.getHal(root.getLinkByRel("xrtv:me").getHref()));
        assertEquals(401, signedOut.getResponseCode());
    }

    /** The JDK's HttpURLConnection drops the body of a 401 to a streamed POST, so only the code is checked. */
    @Test
    public void refusedSignInStoresNoToken() throws Exception {
        // signIn returns the reader that made the sign-in request, so its code is the server's
        // answer.
        HalReader reader = signIn("demo", "wrong");
        assertEquals(401, reader.getResponseCode());

        HalReader xrtv = new HalReader(context, "xrtv");
        ReadableRepresentation root = xrtv.getHal(HttpClientHelper.getServiceUrl(context));
        // The account resource is refused afterwards, which shows that the failed attempt stored
        // no token.
        assertNull(xrtv.getHal(root.getLinkByRel("xrtv:me").getHref()));
        assertEquals(401, xrtv.getResponseCode());
    }
}
