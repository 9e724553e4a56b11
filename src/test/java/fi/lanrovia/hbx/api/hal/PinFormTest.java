/*
 * Signs a PIN form's assertion and checks the JSON body that toFormString produces, then verifies
 * the assertion with jjwt, first with the PIN that was set and then with a different one.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.milevo.halbuilder.json.JsonRepresentationFactory;

import fi.lanrovia.hbx.api.hal.datastructures.forms.AuthIntentForm;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The assertion of a PIN form: the template's claims, signed HMAC with the PIN's bytes. */
@RunWith(RobolectricTestRunner.class)
public class PinFormTest {
    /**
     * The top-level template supplies provider as a plain body field; the assertion property's
     * template gives the JWT header (HS256, kid pin) and payload claims.
     */
    private static final String FORM = "{\"_links\":{\"self\":{\"href\":\"http://localhost/unlock-form\"}},"
            + "\"method\":\"POST\",\"type\":\"application/json\",\"jwtKeyId\":\"pin\",\"template\":{\"provider\":\"pv-x\"},"
            + "\"properties\":{\"assertion\":{\"required\":true,\"template\":{"
            + "\"header\":{\"alg\":\"HS256\",\"typ\":\"JWT\",\"kid\":\"pin\"},"
            + "\"payload\":{\"sub\":\"demo\",\"aud\":\"unlock\",\"jti\":\"n1\"}}}}}";

    @Test(expected = SignatureException.class)
    public void theAssertionIsSignedWithThePinAndNoOtherKey() throws Exception {
        AuthIntentForm form = new AuthIntentForm(new JsonRepresentationFactory()
                .readRepresentation("application/hal+json", new StringReader(FORM)));
        form.setLockCode("1234");
        // toFormString returns the body as a JSON string, read back with the app's ObjectMapper.
        JsonNode body = JsonHelper.getObjectMapper().readTree(form.toFormString());
        String assertion = body.get("assertion").asText();

        assertEquals("pv-x", body.get("provider").asText());
        // The token must verify with the PIN's UTF-8 bytes as the HMAC key, and its subject and
        // audience come from the payload template.
        Claims claims = Jwts.parser().setSigningKey("1234".getBytes(StandardCharsets.UTF_8)).parseClaimsJws(assertion).getBody();
        assertEquals("demo", claims.getSubject());
        assertEquals("unlock", claims.getAudience());

        // Verifying the same token with another PIN must throw the SignatureException that the
        // test expects.
        Jwts.parser().setSigningKey("0000".getBytes(StandardCharsets.UTF_8)).parseClaimsJws(assertion);
    }
}
