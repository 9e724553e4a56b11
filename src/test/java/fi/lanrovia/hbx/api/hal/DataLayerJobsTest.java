/*
 * Runs the HAL data layer's jobs against the backend that BackendTestSupport serves: a paged media
 * query, a loader that follows link steps from the service root, a programme recorded and then
 * removed, and PIN-signed purchases. Each task gets its handler from callbacks(), and that handler
 * stores the delivered representation in the shared field delivered. Every assertion on delivered
 * therefore reads the result of the task run just before it. Tests that touch account resources
 * call signIn first.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.forms.PurchaseIntentForm;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerJobsTest extends BackendTestSupport {

    /**
     * The latest representation a task handed to its callback; each run overwrites it, so read it
     * before starting the next task.
     */
    private ReadableRepresentation delivered;

    /**
     * Each call returns a new handler, but every handler writes into the same delivered field.
     */
    private AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks() {
        return new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(context) {
            @Override
            public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter result, ReadableRepresentation rr) {
                delivered = rr;
                return false;
            }
        };
    }

    @Test
    public void aQueryPagesOnThroughItsNextLink() {
        AsyncHALContentTask first = new AsyncHALContentTask(callbacks(), 1);
        // The query is for channels, limited to three items per page; the assertion below expects
        // exactly three xrtv:media-item resources on the first page.
        first.setFilter(new MediaQueryFilter().setProfile(MediaProfileTerm.CHANNEL).setLimit(3));
        run(first, HttpClientHelper.INSTANCE.getMediaQueryUrl(context));
        assertEquals(3, delivered.getResourcesByRel("xrtv:media-item").size());

        // The task copied from first is run with the link name "next"; the page number asserted
        // next must then be 2, so it has to reach the second page of the same query.
        run(new AsyncHALContentTask(first), "next");

        // page is read as a JSON map; the literal 2 is boxed to an Integer, so the number must
        // decode as an Integer and not a Long for assertEquals to match.
        assertEquals(2, ((Map<?, ?>) delivered.getValue("page")).get("number"));
    }

    @Test
    public void aLoaderFollowsItsStepsFromTheServiceRoot() {
        // The request starts at the service URL and its one step opens the link named xrtv:media;
        // loadInBackground is called directly, so the load runs on the test thread.
        HalResponse response = HalRequest.builder().path(HttpClientHelper.getServiceUrl(context))
                .then(HalRequest.thenOpenLinkByName("xrtv:media")).build().toLoader(context).loadInBackground();

        assertEquals(200, response.getResponseCode());
        // The followed resource must offer five xrtv:choices links.
        assertEquals(5, ((ReadableRepresentation) response.getBody().get()).getLinksByRel("xrtv:choices").size());
    }

    @Test
    public void aProgrammeIsRecordedFetchedAsARecordingAndRemoved() throws Exception {
        signIn("demo", "demo1234");
        HalReader reader = new HalReader(context, "xrtv");
        // Programmes on channel ch-101 that are ongoing now; OngoingLimitTerm.of(1, 0) goes on the
        // wire as "1,0".
        MediaQueryFilter now = new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM)
                .addTerm(ChannelTerm.ofIds(Collections.singletonList("ch-101")))
                .addTerm(OngoingTerm.now()).addTerm(OngoingLimitTerm.of(1, 0));
        ReadableRepresentation item = reader.postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context), now)
                .getResourcesByRel("xrtv:media-item").get(0);
        // The listed item is used only for its resource href; the programme checked and recorded
        // afterwards is the one loaded again from that href.
        ProgramMedia listed = (ProgramMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(item);
        ProgramMedia program = (ProgramMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                reader.getHal(listed.getResourceHref()));
        assertNotEquals(-1L, program.uniqueIdentifier());
        assertTrue(program.isRecordable());

        IntentForm form = program.getRecordForm();
        // The first offered option is chosen; the form is posted with that choice.
        form.setSelectedOption(form.getOptions().get(0));
        PostFormAsyncHalContentTask record = new PostFormAsyncHalContentTask(callbacks(), 2);
        run(record, form);
        // The response code of the post is 201, and the representation it delivered carries the
        // xrtv:media-recording link read on the next line.
        assertEquals(201, record.getLastResponseCode());

        String recordingHref = delivered.getLinkByRel("xrtv:media-recording").getHref();
        RecordingProgramMedia recording = (RecordingProgramMedia) HalObjectInstantiator.Companion
                .getObjectFromReadableRepresentation(reader.getHal(recordingHref));
        // The recording must parse to the same id as the programme it was made from.
        assertEquals(program.parseId(), recording.parseId());

        // The second delete answers 404, which shows that the first delete, answered 204, removed
        // the recording; the code is read from the reader after each call.
        reader.getHal(HalReader.RequestMethod.DELETE, recordingHref);
        assertEquals(204, reader.getResponseCode());
        reader.getHal(HalReader.RequestMethod.DELETE, recordingHref);
        assertEquals(404, reader.getResponseCode());
    }

    @Test
    public void aPinSignedPurchaseIsRefusedWithAWrongPinAndAnsweredUnpaidWithTheRightOne() throws Exception {
        signIn("demo", "demo1234");
        // The form URL is built from the service URL directly, without following links.
        String formHref = HttpClientHelper.getServiceUrl(context) + "/media/vod/vd-2/purchase-form";

        // A wrong PIN is refused with 403.
        assertEquals(403, purchase(formHref, "0000").getLastResponseCode());
        PostFormAsyncHalContentTask paid = purchase(formHref, "1234");
        // The right PIN passes the check, but the purchase still answers 400; the error message is
        // also the assertion text, so a failure shows it.
        assertEquals(400, paid.getLastResponseCode());
        assertTrue(paid.getLastErrorMessage(), paid.getLastErrorMessage().startsWith("Payment required"));
    }

    /**
     * Loads the form again on each call, sets the PIN, picks product 0 and posts it with task id
     * 3; the task is returned for its response code and error message.
     */
    private PostFormAsyncHalContentTask purchase(String formHref, String pin) {
        PurchaseIntentForm form = new PurchaseIntentForm(new HalReader(context, "xrtv").getHal(formHref));
        form.setLockCode(pin);
        form.setSelectedProduct(0);
        PostFormAsyncHalContentTask task = new PostFormAsyncHalContentTask(callbacks(), 3);
        run(task, form);
        return task;
    }
}
