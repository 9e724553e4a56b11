/*
 * Robolectric tests for a monitoring agent's helpers: the config store's XML import, login
 * response parsing, the import XML builder, host resolution, argument and profile validation, and
 * the retry runner. Before each test, setUp calls init on the MonitorAgent singleton with the test
 * application and takes the agent's config store, which the test then reads and writes. Every
 * assertion checks a value that a call returns or that the store holds afterwards. The shared
 * profile listener ignores both of its callbacks.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.Profile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {
    /**
     * A listener that does nothing, passed wherever a call needs a non-null listener to pass
     * validation.
     */
    private static final Monitor.OnProfileGetListener LISTENER = new Monitor.OnProfileGetListener() {
        @Override
        public void onSuccess(Monitor.ProfileGetResponse response) {
        }

        @Override
        public void onError() {
        }
    };

    private ConfigStore config;

    @Before
    public void setUp() {
        MonitorAgent.getInstance().init(RuntimeEnvironment.getApplication());
        config = MonitorAgent.getInstance().getConfigStore();
    }

    @Test
    public void importsTheConfigXmlAndRejectsAnUnknownSeverity() {
        // One configuration document that touches each section. The assertions below map its
        // attributes and elements to store keys. For example, severity WARNING is stored as that
        // enum constant's numeric id.
        assertTrue(config.parseConfig("<configuration version=\"7\" settings=\"2\">"
                + "<monitor active=\"no\" url=\"http://localhost:9\"/>"
                + "<heartbeat active=\"yes\" interval=\"30000\" severity=\"WARNING\"/>"
                + "<encryption><key>009e604a6e419cd6a010ed980eea3d8a</key><iv>0f0e0d0c0b0a09080706050403020100</iv></encryption>"
                + "<asset-identification><user_id>u-1</user_id></asset-identification>"
                + "<register>app-1</register><holdoff>250</holdoff><limit id=\"cache\">64</limit></configuration>", true, null));
        assertEquals("7", config.getString("configuration_version"));
        assertFalse(config.getBoolean("monitor_server_active"));
        assertEquals("http://localhost:9", config.getString("monitor_server"));
        assertEquals(Long.valueOf(30000L), config.getLong("heartbeat_interval"));
        assertEquals(Integer.valueOf(Monitor.Severity.WARNING.getId()), config.getInteger("heartbeat_severity"));
        assertEquals("009e604a6e419cd6a010ed980eea3d8a", config.getString("encrypt_key"));
        assertEquals("u-1", config.getString("assets_user_id"));
        assertEquals("app-1", config.getString("register"));
        assertEquals(Long.valueOf(250L), config.getLong("holdoff"));
        assertEquals(Long.valueOf(64L), config.getLong("limit_value"));

        // An unknown severity makes the whole import return false, and the version still reads 7,
        // so the rejected document's version is not stored.
        assertFalse(config.parseConfig("<configuration version=\"8\"><cpu active=\"yes\" severity=\"LOUD\"/></configuration>", false, null));
        assertEquals("7", config.getString("configuration_version"));
    }

    @Test
    public void eachValueComesFromItsOwnElement() {
        // register appears twice and the second one is empty, yet the expected app-2 shows the
        // empty element does not replace the first value. user_id is still found although another
        // child comes before it in asset-identification.
        assertTrue(config.parseConfig("<configuration version=\"9\"><register>app-2</register>"
                + "<asset-identification><group>g</group><user_id>u-2</user_id></asset-identification>"
                + "<holdoff>250</holdoff><register></register></configuration>", true, null));
        assertEquals("u-2", config.getString("assets_user_id"));
        assertEquals("app-2", config.getString("register"));

        // An empty config element gives a null config, not an empty string.
        ResponseParser.LoginResponse login = ResponseParser.parseLoginResponse(
                "<login><result>Success</result><id>ME-1</id><config></config></login>");
        assertEquals("ME-1", login.id);
        assertNull(login.config);
    }

    @Test
    public void theImportXmlCarriesEachValueAsText() throws Exception {
        // The title contains & and <, so the builder has to escape them. Parsing the output back
        // with a standard DOM parser checks that the text comes back unchanged.
        String xml = ImportXmlBuilder.buildXml(config, Collections.singletonMap("title", "Tom & Jerry <1>"),
                Monitor.MediaType.ON_DEMAND, Monitor.IdentifiedType.URL);
        assertEquals("Tom & Jerry <1>", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("title").item(0).getTextContent());
    }

    @Test
    public void aHostIsResolvableOnlyWhenItHasAnAddress() {
        // Hosts under the .invalid domain do not resolve, so the negative case needs no network
        // stub.
        assertTrue(HttpHelper.isResolvable("http://localhost/mirimon"));
        assertFalse(HttpHelper.isResolvable("http://no-such-host.invalid/mirimon"));
    }

    @Test
    public void validatesArgumentsAndProfileRequests() {
        assertTrue(ValidationUtils.isValidCodeData(900, 0L, 1L, 2L, 3L));
        // A first argument of -1 fails validation, even though all the other arguments are 0.
        assertFalse(ValidationUtils.isValidCodeData(-1, 0L, 0L, 0L, 0L));
        assertFalse(ValidationUtils.isValidCodeData(900, 0xFFFFFFFFL, 0L, 0L, 0L));
        // An empty key or a null listener each fail the key check.
        assertTrue(ValidationUtils.isValidProfileKey("favourite", LISTENER));
        assertFalse(ValidationUtils.isValidProfileKey("", LISTENER));
        assertFalse(ValidationUtils.isValidProfileKey("favourite", null));

        config.setString("assets_user_id", "u-1");
        Profile profile = new Profile(RuntimeEnvironment.getApplication(), config);
        // A valid key and listener return OK. An empty key returns ERROR, and so does setProfile
        // when given null arguments.
        assertEquals(Monitor.Status.OK, profile.getProfile("favourite", LISTENER));
        assertEquals(Monitor.Status.ERROR, profile.getProfile("", LISTENER));
        assertEquals(Monitor.Status.ERROR, profile.setProfile("favourite", "1", null, Monitor.ProfileDataType.STRING,
                Monitor.ProfilePrivacyType.PRIVATE, null));
    }

    @Test
    public void retriesUntilDoneOrTheAttemptLimit() {
        AtomicInteger calls = new AtomicInteger();
        // Each execute returns the running call count, so isDone first accepts on the second
        // attempt, and runWithRetry returns that result, 2.
        RetryRunner.Attempt doneOnSecond = new RetryRunner.Attempt() {
            @Override
            public Object execute() {
                return calls.incrementAndGet();
            }

            @Override
            public boolean isDone(int attemptsMade, Object attemptedResult) {
                return (Integer) attemptedResult >= 2;
            }
        };
        assertEquals(2, new RetryRunner(RuntimeEnvironment.getApplication(), config, "t", 1L, 5L, 0).runWithRetry(doneOnSecond));

        // The counter is reset so the next result counts only the second runner's attempts.
        calls.set(0);
        RetryRunner.Attempt never = new RetryRunner.Attempt() {
            @Override
            public Object execute() {
                return calls.incrementAndGet();
            }

            @Override
            public boolean isDone(int attemptsMade, Object attemptedResult) {
                return false;
            }
        };
        // isDone never accepts, so the runner stops by itself. The expected 3 is the last
        // attempt's result, meaning three calls with the final constructor argument set to 3.
        assertEquals(3, new RetryRunner(RuntimeEnvironment.getApplication(), config, "t", 1L, 5L, 3).runWithRetry(never));
    }
}
