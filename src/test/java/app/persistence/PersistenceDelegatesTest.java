/*
 * Writes a HashMap through the openbeans XMLEncoder with its own persistence delegates for Date,
 * ArrayList and HashMap, then reads the bytes back with XMLDecoder and expects an equal map.
 */
package app.persistence;

import static org.junit.Assert.assertEquals;

import com.googlecode.openbeans.XMLDecoder;
import com.googlecode.openbeans.XMLEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PersistenceDelegatesTest {

    @Test
    public void writesADateAListAndAMapThatReadBack() {
        // The Date is 86400000 ms after the epoch, one day in. The null list element and the null
        // map value check that nulls read back as nulls, since Map.equals compares each entry and
        // the list element by element.
        List<Object> list = new ArrayList<>(Arrays.asList(new Date(86400000L), null, "two"));
        Map<String, Object> map = new HashMap<>();
        map.put("list", list);
        map.put("count", 3);
        map.put("none", null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(out);
        // The delegates are set before writeObject so they are in place when the map and its
        // contents are written.
        encoder.setPersistenceDelegate(Date.class, new DatePersistenceDelegate());
        encoder.setPersistenceDelegate(ArrayList.class, new ListPersistenceDelegate());
        encoder.setPersistenceDelegate(HashMap.class, new MapPersistenceDelegate());
        encoder.writeObject(map);
        // close finishes and flushes the XML before the buffer is read.
        encoder.close();

        XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(map, decoder.readObject());
    }
}
