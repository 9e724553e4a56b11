/*
 * Builds the XML document that imports metadata for one channel or one on-demand item, as a single
 * string with no whitespace between elements. buildXml writes the declaration, a root element
 * chosen by media type, an export_metadata header and then the body. It uses lookupValue to fetch
 * single escaped values and appendSource to add the source address and protocol inside the body
 * element. No state is kept between calls.
 */
package app.monitor;

import android.text.TextUtils;
import android.util.Log;

import app.util.DebugLog;

import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Xml-payload builder for importing channel and VOD metadata (v2 API)
 */
public final class ImportXmlBuilder {

    /**
     * Returns an empty string, without even the XML declaration, when metadata is null or empty. A
     * null mediaType throws NullPointerException at the first switch. A media type outside the
     * listed cases gets no root element and no body, only the declaration and the header. config
     * supplies the appId and appVer attributes.
     */
    public static String buildXml(ConfigStore config, Map metadata, Monitor.MediaType mediaType, Monitor.IdentifiedType identifiedType) {

        StringBuilder xmlBuilder = new StringBuilder();
        if (metadata == null || metadata.size() <= 0) {
            return xmlBuilder.toString();
        }
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        // The two root elements differ only in their name and schema file; the four channel-like
        // media types share one branch and ON_DEMAND takes the other.
        switch (mediaType) {
            case PVR:
            case NETWORK_PVR:
            case LINEAR_CHANNEL:
            case BROADCAST_CHANNEL:
                xmlBuilder.append("<channels")
                        .append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'")
                        .append(" xmlns='http://www.geniusdigital.tv'")
                        .append(" xsi:schemaLocation='http:/www.geniusdigital.tv channel_import.xsd'")
                        .append(" schemaVersion=\"0.5.0\"")
                        .append(" os=\"android\"")
                        .append(" sdkVer=\"").append(MonitorUtils.getAgentVersion()).append("\"")
                        .append(" appId=\"").append(config.getString("register")).append("\"")
                        .append(" appVer=\"").append(config.settingsVersion).append("\"")
                        .append(">");
                break;
            case ON_DEMAND:
                xmlBuilder.append("<vods")
                        .append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'")
                        .append(" xmlns='http://www.geniusdigital.tv'")
                        .append(" xsi:schemaLocation='http:/www.geniusdigital.tv vod_import.xsd'")
                        .append(" schemaVersion=\"0.5.0\"")
                        .append(" os=\"android\"")
                        .append(" sdkVer=\"").append(MonitorUtils.getAgentVersion()).append("\"")
                        .append(" appId=\"").append(config.getString("register")).append("\"")
                        .append(" appVer=\"").append(config.settingsVersion).append("\"")
                        .append(">");
                break;

        }
        // One clock reading feeds both epoch fields, so the generation time and the effective-from
        // time are the same second. Division truncates, so 5999 ms gives 5.
        long nowMs = System.currentTimeMillis();
        // getRawOffset is the zone's standard offset without daylight saving, written here in
        // seconds. A zone one hour east of UTC gives 3600000 ms and so 3600, even in summer.
        xmlBuilder.append("<export_metadata>")
                .append("<file_generation_system>v2API</file_generation_system>")
                .append(DebugLog.newBuilder("<file_generation_utc_epoch>").append(nowMs / 1000).append("</file_generation_utc_epoch>").toString())
                .append(DebugLog.newBuilder("<file_generation_tz_offset>").append(new GregorianCalendar().getTimeZone().getRawOffset() / 1000).append("</file_generation_tz_offset>").toString())
                .append("<effective_from_utc_epoch>" + (nowMs / 1000) + "</effective_from_utc_epoch>")
                .append("<import_type>COMPLETE_KEEP_HISTORY</import_type>")
                .append("</export_metadata>");

        // This switch writes the body and closes the root element that the first switch opened, so
        // the two switches must cover the same media types.
        switch (mediaType) {
            case LINEAR_CHANNEL:
            case PVR:
            case BROADCAST_CHANNEL:
            case NETWORK_PVR:
                // One channel reference is reused as the consumption, ad schedule, schedule and
                // packages reference of the single variant.
                String externalChannelRef = lookupValue("external_channel_ref", metadata);
                // The full and short labels are written twice, once for the channel group and once
                // for its only variant.
                xmlBuilder.append("<channel_group>")
                        .append("<full_label>")
                        .append(lookupValue(Monitor.MetadataType2.FULL_LABEL.toString(), metadata))
                        .append("</full_label>")
                        .append("<short_label>")
                        .append(lookupValue(Monitor.MetadataType2.SHORT_LABEL.toString(), metadata))
                        .append("</short_label>")
                        .append("<channel_variants>")
                        .append("<channel_variant>")
                        .append("<consumption_channel_ref>")
                        .append(externalChannelRef).append("</consumption_channel_ref>")
                        .append("<ad_schedule_channel_ref>")
                        .append(externalChannelRef).append("</ad_schedule_channel_ref>")
                        .append("<schedule_channel_ref>")
                        .append(externalChannelRef).append("</schedule_channel_ref>")
                        .append("<packages_channel_ref>")
                        .append(externalChannelRef).append("</packages_channel_ref>")
                        .append("<full_label>")
                        .append(lookupValue(Monitor.MetadataType2.FULL_LABEL.toString(), metadata))
                        .append("</full_label>")
                        .append("<short_label>")
                        .append(lookupValue(Monitor.MetadataType2.SHORT_LABEL.toString(), metadata))
                        .append("</short_label>")
                        .append("<epg_digits>")
                        .append(lookupValue(Monitor.MetadataType2.EPG_DIGITS.toString(), metadata))
                        .append("</epg_digits>");
                // The source and protocol go inside the variant, after epg_digits and before the
                // closing tags.
                appendSource(metadata, identifiedType, xmlBuilder);
                xmlBuilder.append("</channel_variant>")
                        .append("</channel_variants>")
                        .append("</channel_group>")
                        .append("</channels>");
                break;
            case ON_DEMAND:

                // This value is looked up once here, and the loop below skips the same key so it
                // is not written a second time.
                String externalProgrammeRef = lookupValue("external_programme_ref", metadata);
                xmlBuilder.append("<vod>");
                xmlBuilder.append("<external_programme_ref>").append(externalProgrammeRef).append("</external_programme_ref>");

                // Program Label
                String artistLabel = null;
                String albumLabel = null;
                String trackLabel = null;
                String trackNumber = null;
                String defaultProgrammeLabel = null;

                // Every other entry is sorted in one pass. URL and the programme reference are
                // dropped, the five label keys are held back, and the rest become child elements
                // named by the lower-cased key. Label keys match ignoring case, so if both
                // "artist" and "ARTIST" are present, the one iterated last wins. URL is skipped
                // only on an exact match.
                Set set = metadata.entrySet();
                StringBuilder restOfSb = new StringBuilder();
                for (Iterator i = set.iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    String key = String.valueOf(entry.getKey());
                    // String.valueOf turns a null map value into the text "null" before escaping,
                    // so null values are still written.
                    String value = TextUtils.htmlEncode(String.valueOf(entry.getValue()));
                    if ("external_programme_ref".equalsIgnoreCase(key) ||
                            Monitor.MetadataType1.URL.toString().equals(key))
                        continue;
                    else if (Monitor.MetadataType1.ARTIST.toString().equalsIgnoreCase(key)) {
                        artistLabel = value;
                        continue;
                    } else if (Monitor.MetadataType1.ALBUM.toString().equalsIgnoreCase(key)) {
                        albumLabel = value;
                        continue;
                    } else if (Monitor.MetadataType1.TRACK.toString().equalsIgnoreCase(key)) {
                        trackLabel = value;
                        continue;
                    } else if (Monitor.MetadataType1.TRACK_NUMBER.toString().equalsIgnoreCase(key)) {
                        trackNumber = value;
                        continue;
                    } else if (Monitor.MetadataType1.PROGRAMME_LABEL.toString().equalsIgnoreCase(key)) {
                        defaultProgrammeLabel = value;
                        continue;
                    } else {
                        // The order of these elements follows the map's iteration order, which
                        // this code does not control.
                        restOfSb.append("<");
                        restOfSb.append(key.toLowerCase());
                        restOfSb.append(">");
                        restOfSb.append(value);
                        restOfSb.append("</");
                        restOfSb.append(key.toLowerCase());
                        restOfSb.append(">");
                    }
                }

                // The composite label needs all four parts. If any part is missing, the plain
                // programme label found by the loop is used instead.
                boolean programLabelFound = artistLabel != null && albumLabel != null && trackLabel != null && trackNumber != null;
                if (programLabelFound) {
                    // Hyphens inside each part become underscores, so " - " appears only as the
                    // separator. The order is artist, album, track number, track: "Big-Band",
                    // "Live", "3", "Intro" gives "Big_Band - Live - 3 - Intro".
                    xmlBuilder.append("<programme_label>").append(artistLabel.replace("-", "_")).append(" - ");
                    xmlBuilder.append(albumLabel.replace("-", "_")).append(" - ");
                    xmlBuilder.append(trackNumber.replace("-", "_")).append(" - ");
                    xmlBuilder.append(trackLabel.replace("-", "_")).append("</programme_label>");
                }

                // The fallback label is written as escaped text, without the hyphen replacement.
                if (!programLabelFound && defaultProgrammeLabel != null)
                    xmlBuilder.append("<programme_label>").append(defaultProgrammeLabel).append("</programme_label>");

                xmlBuilder.append(restOfSb);

                if (!programLabelFound && defaultProgrammeLabel == null && metadata.containsKey(Monitor.MetadataType1.PROGRAMME_LABEL.toString())) {
                    xmlBuilder.append("<programme_label>")
                            .append(lookupValue(Monitor.MetadataType1.PROGRAMME_LABEL.toString(), metadata))
                            .append("</programme_label>");
                }

                // For on-demand items, the source and protocol are the last children of vod.
                appendSource(metadata, identifiedType, xmlBuilder);
                xmlBuilder.append("</vod>");
                xmlBuilder.append("</vods>");
                break;
        }
        return xmlBuilder.toString();
    }

    /**
     * Tries the all-lower-case key and then the all-upper-case one. Mixed-case keys are not found.
     * A non-String value throws ClassCastException. The value comes back escaped as XML text.
     */
    public static String lookupValue(String tag, Map map) {
        String s = (String) map.get(tag.toLowerCase());
        s = s != null ? s : (String) map.get(tag.toUpperCase());
        return s != null ? TextUtils.htmlEncode(s) : null;
    }

    /**
     * Adds a source element followed by a sibling protocol element, but only when identifiedType
     * is URL and the metadata holds a non-empty URL value. Otherwise the builder is left
     * unchanged.
     */
    public static void appendSource(Map metadata, Monitor.IdentifiedType identifiedType, StringBuilder xmlBuilder) {
        String url = lookupValue(Monitor.MetadataType1.URL.toString(), metadata);
        if (!TextUtils.isEmpty(url) && Monitor.IdentifiedType.URL == identifiedType) {
            // URL.getPort also returns -1 when the address has no explicit port, so the port
            // element appears only for an explicit positive port.
            int port = -1;
            String protocol;
            try {
                URL u = new URL(url);
                url = u.getHost();
                port = u.getPort();
                protocol = u.getProtocol();
                protocol = protocol.toUpperCase();
            } catch (MalformedURLException e) {
                Log.i(TAG, "Create url from metadata CVP failed using reference in xml : " + url);
                // A string that java.net.URL rejects, such as one with no scheme, is written whole
                // as the address, with protocol "reference" and no port.
                protocol = "reference";
            }
            xmlBuilder
                    .append("<source>")
                    .append("<address>")
                    .append(url)
                    .append("</address>")
                    .append((port > 0) ? "<port>" + port + "</port>" : "")
                    .append("</source>")
                    .append("<protocol>")
                    .append(protocol)
                    .append("</protocol>");
        }
    }

    /**
     * Log tag for the parse-failure message in appendSource.
     */
    private static final String TAG = "b0";

}
