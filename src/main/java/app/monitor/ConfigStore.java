/*
 * Keeps monitor configuration as a string-to-string map, with typed helpers that convert values on
 * each read and write, plus a separate set of plain public fields. The default constructor fills
 * the map from fixed defaults and starts a background address lookup. parseConfig then lays values
 * from an XML document over the map: it builds the result in a copy and swaps it in only if
 * parsing ends without an exception. Attributes are read at start tags and element text at end
 * tags, except in the encryption and asset-identification blocks, which step through their own
 * child events. RemoteValueTask writes a resolved address back only if the watched key still holds
 * the host it looked up, and every map access in the class locks on the map itself.
 */
package app.monitor;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lannebex.vdc.Monitor;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import app.util.DebugLog;

/**
 * Stores configuration parameter, abstracts their access.
 * Provides some method that ensures that code that accesses parameters will not
 * need to care about the way in which the parameters are stored.
 * Values can change without the content of the store being changed externally.
 */
public final class ConfigStore {

    /**
     * Backing map for every keyed setting; each method here locks on this map object. The
     * reference is final but public, so other code can reach the map directly, and only accesses
     * wrapped in synchronized (values) share the lock the methods here use. A key may map to null
     * after remove or after setString with null.
     */
    public final Map<String, String> values;

    /**
     * Create config store with default values
     */
    public ConfigStore() {
        // resetFields only sets the plain fields, so it can run before values is assigned;
        // loadDefaults has to come after the assignment because it clears and fills the map.
        // Because loadDefaults calls fetchRemoteValue, building a default store also starts an
        // AsyncTask.
        resetFields();
        values = new HashMap<>();
        loadDefaults();
    }

    /**
     * Copy constructor that initialises the field of the new instance with
     * the values of the field of the other instance passed as argument.
     *
     * @param other
     */
    public ConfigStore(ConfigStore other) {
        // Unlike the default constructor, this one neither loads defaults nor starts an address
        // lookup, and it does not call resetFields, so every plain field and map entry comes from
        // other.
        values = new HashMap<>();
        copyFrom(other);
    }

    /**
     * Copy values from another store
     *
     * @param other
     */
    public void copyFrom(ConfigStore other) {
        // update field with values of fields in source
        encryptKey = other.encryptKey;
        debugServer = other.debugServer;
        debugEnabled = other.debugEnabled;
        metadataServer = other.metadataServer;
        setGetServer = other.setGetServer;
        setGetEnabled = other.setGetEnabled;
        registerCode = other.registerCode;
        meId = other.meId;
        settingsVersion = other.settingsVersion;
        serverProtocol = other.serverProtocol;

        // update map by clearing content and re-adding values from source
        synchronized (values) {
            // Clearing first drops keys that exist here but not in other, so afterwards the map
            // holds exactly other's entries, including keys mapped to null.
            values.clear();
            values.putAll(other.values);
        }
    }

    /**
     * Stores null instead of deleting the key, so containsKey still reports it; getString turns
     * the null back into "", so a removed key reads the same as one never set. The typed setters
     * send null values here.
     */
    public void remove(String key) {
        synchronized (values) {
            values.put(key, null);
        }
    }

    /**
     * @param key
     * @return A value with the given key, or an empty string
     */
    public String getString(String key) {
        synchronized (values) {
            // A missing key and a key mapped to null both come back as "", never null. The typed
            // getters rely on this: "" fails to parse, so they fall back to their default.
            String value = values.get(key);
            return value != null ? value : "";
        }
    }

    public void setString(String key, String value) {
        synchronized (values) {
            values.put(key, value);
        }
    }

    /**
     * String.valueOf writes the form that getLong reads back with Long.valueOf; for example 60000L
     * is stored as "60000". A null value clears the key through remove rather than storing the
     * text "null".
     */
    public void setLong(String key, Long value) {
        if (value != null) {
            setString(key, String.valueOf(value));
        } else {
            remove(key);
        }
    }

    /**
     * Stored as "true" or "false", the two forms getBoolean reads back as themselves; null clears
     * the key.
     */
    public void setBoolean(String key, Boolean value) {
        if (value != null) {
            setString(key, String.valueOf(value));
        } else {
            remove(key);
        }
    }

    /**
     * Same round trip as setLong; Integer.MAX_VALUE is stored as "2147483647" and getInteger reads
     * it back unchanged.
     */
    public void setInteger(String key, Integer value) {
        if (value != null) {
            setString(key, String.valueOf(value));
        } else {
            remove(key);
        }
    }

    /**
     * @param key
     * @return value for getting long value
     */
    public Long getLong(String key) {
        // Starts at 0, so any text that Long.valueOf rejects yields 0 after logging. A missing key
        // gives "", which fails, as do "12.5" and "abc", while "5000" yields 5000. A value written
        // by setLong always parses.
        Long result = 0L;
        try {
            result = Long.valueOf(getString(key));
        } catch (NumberFormatException e) {
            Log.e("a", "Can't convert value " + key, e);
        }
        return result;
    }

    /**
     * @param key
     * @return value for getting boolean value
     */
    public Boolean getBoolean(String key) {
        // Boolean.valueOf yields true only for "true" in any letter case and false for everything
        // else, including "" from a missing key and "yes". That is why parseConfig converts "yes"
        // attributes to Boolean before storing them.
        Boolean result = false;
        try {
            result = Boolean.valueOf(getString(key));
        } catch (NumberFormatException e) {
            Log.e("a", "Can't convert value " + key, e);
        }
        return result;
    }

    /**
     * @param key
     * @return value for getting integer value
     */
    public Integer getInteger(String key) {
        // Integer.valueOf also rejects numbers outside the int range, so "2147483648" logs an
        // error and returns 0, as does a missing key.
        Integer result = 0;
        try {
            result = Integer.valueOf(getString(key));
        } catch (NumberFormatException e) {
            Log.e("a", "Can't convert value " + key, e);
        }
        return result;
    }

    /**
     * Load default values
     */
    public void loadDefaults() {
        synchronized (values) {
            // Clearing first drops every key not listed below, including values parsed earlier.
            // The setters below lock on the same map and re-enter the lock already held here. A
            // caller that wants parsed values laid over the defaults has to run this before
            // parsing, which parseConfig does when initialSetup is true.
            values.clear();
            //
            setString("configuration_version", "0");
            setString("settings_configuration_version", "0");
            setString("register", "999999999960000");
            //
            setLong("delay_communication", 60000L);
            setLong("delay_slow_start", 10000L);
            //
            setLong("holdoff", 5000L);
            setLong("holdoff_limit", 600000L);
            //
            setInteger("attempts_max_login", 5);
            setInteger("attempts_max_login", 5);
            //
            setLong("delay_error_entry", 5000L);
            setLong("delay_error_exit", 5000L);
            setLong("delay_playback_settle", 2000L);
            setLong("delay_error_continue", 60000L);
            //
            setLong("stall_sampling_period", 500L);
            //
            setLong("offsetdrift", 1000L);
            //
            setString("mds_server", "");
            setString("bind_server", "https://gateway.example/acceptance/gpks/1.0/guid/");
            //
            setString("monitor_server", "monitor.example");
            // Starts a background lookup for the default host. Its result reaches
            // monitor_server_ip later, and only if monitor_server still holds that host at that
            // point, so a config parsed in the meantime that names another monitor server keeps
            // its own address. Until the task finishes, monitor_server_ip is absent and reads as
            // "".
            fetchRemoteValue("monitor_server", "monitor_server_ip", "monitor.example");
            setBoolean("monitor_server_active", Boolean.TRUE);
            // metadata server
            setString("metadata_server", "");
            setBoolean("metadata_active", Boolean.TRUE);
            // debug server
            setString("debug_server", "");
            setBoolean("debug_active", Boolean.TRUE);
            // set-get server
            setString("set_get_server", "");
            setBoolean("set_get_active", Boolean.TRUE);
            // heartbeat
            setLong("heartbeat_interval", 600000L);
            setBoolean("heartbeat_active", Boolean.TRUE);
            setInteger("heartbeat_severity", Integer.MAX_VALUE);
            // location
            setLong("location_interval", 0L);
            setBoolean("location_active", Boolean.TRUE);
            setInteger("location_severity", Integer.MAX_VALUE);
            // IP address
            setBoolean("ip_address_active", Boolean.FALSE);
            setInteger("ip_address_severity", Integer.MAX_VALUE);
            // MAC address
            setBoolean("mac_address_active", Boolean.FALSE);
            setInteger("mac_address_severity", Integer.MAX_VALUE);
            // cpu
            setBoolean("cpu_active", Boolean.TRUE);
            setInteger("cpu_severity", Integer.MAX_VALUE);
            // memory
            setBoolean("memory_active", Boolean.TRUE);
            setInteger("memory_severity", Integer.MAX_VALUE);
            // network
            setBoolean("network_active", Boolean.TRUE);
            setInteger("network_severity", Integer.MAX_VALUE);
            // session
            setBoolean("session_active", Boolean.TRUE);
            setInteger("session_severity", Integer.MAX_VALUE);
            // data
            setBoolean("data_active", Boolean.TRUE);
            setInteger("data_severity", Integer.MAX_VALUE);
            // app
            setBoolean("app_active", Boolean.TRUE);
            setInteger("app_severity", Integer.MAX_VALUE);
            // QoS
            setBoolean("qos_active", Boolean.TRUE);
            setInteger("qos_severity", Integer.MAX_VALUE);
            // none
            setBoolean("none_active", Boolean.TRUE);
            setInteger("none_severity", Integer.MAX_VALUE);
            // direct
            setBoolean("direct_active", Boolean.TRUE);
            setInteger("direct_severity", Integer.MAX_VALUE);
            setString("direct_event_code_list", "");
            // encryption key
            setString("encrypt_key", "00000000000000000000000000000000");
            setString("encrypt_iv", "00000000000000000000000000000000");
            // key
            setLong("key_id", 0L);
            setString("key_value", "0000000000000000");
            // limit
            setString("limit_id", "cache");
            setLong("limit_value", 512L);
            //
            setString("assets_user_id", null);
        }
    }

    /**
     * Parse the configuration XML from the given string.
     *
     * @param configXml the configuration XML
     * @param initialSetup whether the defaults are loaded before parsing
     * @param host monitor server used when the XML names none
     * @return true if the XML was successfully parsed, false otherwise
     */
    public boolean parseConfig(String configXml, boolean initialSetup, String host) {
        DebugLog.d("parse called with string: ", configXml);
        boolean result = true;
        // The whole parse runs under the map's lock, including the host resolution for a monitor
        // element, so every other getter and setter on this store waits until it ends. A pending
        // RemoteValueTask result also waits, because its getString and setString need the same
        // lock.
        synchronized (values) {

            // The defaults are written straight into values, before the copy below is taken. If
            // parsing then fails, the store keeps the defaults rather than what it held before the
            // call.
            if (initialSetup) {
                loadDefaults();
            }

            // Every parsed value goes into this copy, so keys the XML does not mention keep their
            // current values, or the defaults just loaded.
            Map<String, String> tmpValues = new HashMap<>(values);

            XmlPullParser parser;
            try {
                // Any exception from creating or advancing the parser, or from a conversion inside
                // the loop, jumps to the catch below and skips the swap at the end of the try.
                parser = ResponseParser.createParser(configXml);

                int event = parser.getEventType();
                // Holds the most recent TEXT event and is cleared at each start tag. An END_TAG therefore uses
                // whatever text came last before it, which for an element with child elements is
                // text from inside or between those children.
                String text = null;
                // Single pass over the document: start tags act on attributes, TEXT events are
                // buffered, and end tags act on the buffered text. Nothing reaches values until
                // the loop reaches END_DOCUMENT.
                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName returns null for TEXT events. Every comparison below calls
                    // equalsIgnoreCase on the literal, so a null name matches no branch.
                    String name = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            text = null;
                            if ("configuration".equalsIgnoreCase(name)) {

                                // Only the version and settings attributes are taken, and empty
                                // values are skipped; for example version="12" stores "12" under
                                // configuration_version.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        String targetKey = null;
                                        // version
                                        if ("version".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            targetKey = "configuration_version";
                                        }
                                        // settings
                                        else if ("settings".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            targetKey = "settings_configuration_version";
                                        } else {
                                            continue;
                                        }
                                        putString(tmpValues, targetKey, parser.getAttributeValue(i));
                                    }
                                }

                            }
                            // monitor
                            else if ("monitor".equalsIgnoreCase(name)) {
                                // url
                                String monitorServer = null;
                                String monitorServerLoad = null;
                                // This loop only collects url and server; which host wins is
                                // decided after it, so the order of the attributes does not
                                // matter.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "monitor_server_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        }
                                        // url or server
                                        else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            monitorServer = parser.getAttributeValue(i);
                                        } else if ("server".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            monitorServerLoad = parser.getAttributeValue(i);
                                        }
                                    }
                                }

                                // Host choice is url first, then server, then the host argument.
                                // With server="a.example" and no url, monitor_server becomes
                                // a.example. With neither attribute, host is used, and if host is
                                // also empty, putString skips it and the earlier monitor_server
                                // remains.
                                if (TextUtils.isEmpty(monitorServer)) {
                                    if (!TextUtils.isEmpty(monitorServerLoad)) {
                                        monitorServer = monitorServerLoad;
                                    } else {
                                        monitorServer = host;
                                    }
                                }
                                //
                                putString(tmpValues, "monitor_server", monitorServer);
                                // resolve ip
                                if (!TextUtils.isEmpty(monitorServer)) {
                                    // The address is resolved synchronously here, unlike the
                                    // background lookup in loadDefaults, and it is stored only if
                                    // it is non-empty.
                                    putString(tmpValues, "monitor_server_ip", HttpHelper.resolveHostIp(monitorServer));
                                }
                            }
                            // heartbeat
                            else if ("heartbeat".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // Any active value other than yes in some letter case,
                                            // such as true or no, stores false. The other blocks
                                            // below follow the same rule.
                                            putBoolean(tmpValues, "heartbeat_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("interval".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // The fallback given to parseLongOrDefault matches the
                                            // heartbeat_interval default in loadDefaults. The
                                            // other numeric settings below follow the same
                                            // pattern.
                                            putLong(tmpValues, "heartbeat_interval", ResponseParser.parseLongOrDefault(parser.getAttributeValue(i), 600000L));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // The attribute text is passed to Severity.valueOf and
                                            // stored as the id of the result. If valueOf throws
                                            // for the text, the outer catch ends the parse and
                                            // discards every value parsed so far.
                                            putInteger(tmpValues, "heartbeat_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // location
                            else if ("location".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "location_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("interval".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // interval="once" is stored as 0, the same as the
                                            // location default; any other text goes through
                                            // parseLongOrDefault with 0 as the fallback.
                                            putLong(tmpValues, "location_interval", "once".equalsIgnoreCase(parser.getAttributeValue(i)) ? 0L : ResponseParser.parseLongOrDefault(parser.getAttributeValue(i), 0L));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "location_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // ip-address
                            else if ("ipaddress".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "ip_address_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "ip_address_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // mac-address
                            else if ("mac".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "mac_address_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "mac_address_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } // cpu
                            else if ("cpu".equalsIgnoreCase(name)) {
                                // Unlike most blocks, this loop has no empty-value check, so
                                // active="" stores false and an empty severity still reaches
                                // Severity.valueOf.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        putBoolean(tmpValues, "cpu_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                    } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        putInteger(tmpValues, "cpu_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                    }
                                }
                            }
                            // memory
                            else if ("memory".equalsIgnoreCase(name)) {
                                // Same handling as the cpu block: there is no empty-value check
                                // before the attribute tests.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        putBoolean(tmpValues, "memory_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                    } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        putInteger(tmpValues, "memory_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                    }
                                }
                            }
                            // network
                            else if ("network".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "network_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "network_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // session
                            else if ("session".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "session_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "session_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // data
                            else if ("data".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "data_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "data_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // app
                            else if ("app".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "app_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "app_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // qos
                            else if ("qos".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "qos_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "qos_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // none
                            else if ("none".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "none_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "none_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // direct
                            else if ("direct".equalsIgnoreCase(name)) {
                                // Only attributes are read at the start tag. The element's text is
                                // stored as direct_event_code_list when its end tag arrives.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "direct_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putInteger(tmpValues, "direct_severity", Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            }
                            // metadata
                            else if ("metadata".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "metadata_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        }
                                        // url
                                        else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // An empty url is skipped by the check above, so the
                                            // XML cannot blank metadata_server; the earlier value
                                            // stays.
                                            putString(tmpValues, "metadata_server", parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            // debug
                            else if ("debug".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "debug_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        }
                                        // url
                                        else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putString(tmpValues, "debug_server", parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            // set-get
                            else if ("set-get".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putBoolean(tmpValues, "set_get_active", "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        }
                                        // url
                                        else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putString(tmpValues, "set_get_server", parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            // key id
                            else if ("key".equalsIgnoreCase(name)) {
                                // The id attribute is read here, at the start tag, while the
                                // element's text becomes key_value at the end tag. So <key
                                // id="7">abc</key> sets key_id from the id and key_value to abc.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("id".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            putLong(tmpValues, "key_id", ResponseParser.parseLongOrDefault(parser.getAttributeValue(i), 0L));
                                        }
                                    }
                                }
                            }
                            // limit
                            else if ("limit".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("id".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // limit_id keeps its "cache" default unless a
                                            // non-empty id is given. The numeric text of the
                                            // element becomes limit_value at the end tag.
                                            putString(tmpValues, "limit_id", parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            // encryption: key and iv child elements
                            else if ("encryption".equalsIgnoreCase(name)) {
                                // This loop advances the parser itself until the closing
                                // encryption tag, so the outer loop never sees these child events.
                                // A key child here therefore reaches neither of the outer key
                                // branches, and key_id and key_value are left as they were. After
                                // the break, the outer parser.next() moves past the closing
                                // encryption tag.
                                for (int next = parser.next(); next != XmlPullParser.END_DOCUMENT; next = parser.next()) {
                                    String childName = parser.getName();
                                    if (next == XmlPullParser.START_TAG) {
                                        String targetKey;
                                        if ("key".equalsIgnoreCase(childName)) {
                                            targetKey = "encrypt_key";
                                        } else if ("iv".equalsIgnoreCase(childName)) {
                                            targetKey = "encrypt_iv";
                                        } else {
                                            // Other child elements are passed over without their
                                            // text being read.
                                            continue;
                                        }
                                        // Steps onto the event right after the child start tag.
                                        // For <key>abc</key> that is the TEXT abc. For an empty
                                        // child it is the END_TAG, whose getText returns null, so
                                        // nothing is stored. The for-loop's own next() then moves
                                        // past the child's end tag.
                                        parser.next();
                                        if (!TextUtils.isEmpty(parser.getText())) {
                                            putString(tmpValues, targetKey, parser.getText());
                                        }
                                    } else if (next == XmlPullParser.END_TAG && "encryption".equalsIgnoreCase(childName)) {
                                        break;
                                    }
                                }
                            }
                            // asset identification: user id
                            else if ("asset-identification".equalsIgnoreCase(name)) {
                                int next;
                                String childName;
                                // Stops at the closing asset-identification tag, so user_id is
                                // found after any other child elements.
                                do {
                                    next = parser.next();
                                    childName = parser.getName();
                                    // Uses the same one-step read as the encryption block; an
                                    // empty user_id leaves the null default in place.
                                    if (next == XmlPullParser.START_TAG && "user_id".equalsIgnoreCase(childName)) {
                                        parser.next();
                                        if (!TextUtils.isEmpty(parser.getText())) {
                                            putString(tmpValues, "assets_user_id", parser.getText());
                                        }
                                    }
                                } while (next != XmlPullParser.END_DOCUMENT && !(next == XmlPullParser.END_TAG && "asset-identification".equalsIgnoreCase(childName)));
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // Empty or absent text skips every branch below, so <comms></comms>
                            // keeps the current delay_communication rather than writing the
                            // fallback.
                            if (TextUtils.isEmpty(text)) {
                                break;
                            }
                            // register
                            if ("register".equalsIgnoreCase(name)) {
                                // The register text is stored as given, with no trimming or
                                // conversion.
                                putString(tmpValues, "register", text);
                            }
                            // settings: slow-start
                            else if ("slowstart".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "delay_slow_start", ResponseParser.parseLongOrDefault(text, 10000L));
                            }
                            // settings: communication delay
                            else if ("comms".equalsIgnoreCase(name)) {
                                // The fallback 60000 matches delay_communication in loadDefaults.
                                putLong(tmpValues, "delay_communication", ResponseParser.parseLongOrDefault(text, 60000L));
                            }
                            // settings: holdoff
                            else if ("holdoff".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "holdoff", ResponseParser.parseLongOrDefault(text, 5000L));
                            }
                            // settings: holdoff limit
                            else if ("holdoff_limit".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "holdoff_limit", ResponseParser.parseLongOrDefault(text, 600000L));
                            }
                            // error entry delay
                            else if ("errorentry".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "delay_error_entry", ResponseParser.parseLongOrDefault(text, 5000L));
                            }
                            // error exit delay
                            else if ("errorexit".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "delay_error_exit", ResponseParser.parseLongOrDefault(text, 5000L));
                            }
                            // playback settle delay
                            else if ("playbacksettle".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "delay_playback_settle", ResponseParser.parseLongOrDefault(text, 2000L));
                            }
                            // error continue delay
                            else if ("errorcontinue".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "delay_error_continue", ResponseParser.parseLongOrDefault(text, 60000L));
                            }
                            // key value
                            else if ("key".equalsIgnoreCase(name)) {
                                // Only a key element outside an encryption block reaches this
                                // branch, because the encryption loop consumes its own key end
                                // tag.
                                putString(tmpValues, "key_value", text);
                            }
                            // limit
                            else if ("limit".equalsIgnoreCase(name)) {
                                // A limit element with no text never gets here, because the
                                // empty-text check above breaks first, so limit_value keeps its
                                // current value.
                                putLong(tmpValues, "limit_value", ResponseParser.parseLongOrDefault(text, 512L));
                            }
                            // direct
                            else if ("direct".equalsIgnoreCase(name)) {
                                putString(tmpValues, "direct_event_code_list", text);
                            }
                            // stall sampling period
                            else if ("stall_sampling_period".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "stall_sampling_period", ResponseParser.parseLongOrDefault(text, 500L));
                            }
                            // offset drift limit
                            else if ("offsetdrift".equalsIgnoreCase(name)) {
                                putLong(tmpValues, "offsetdrift", ResponseParser.parseLongOrDefault(text, 1000L));
                            }
                            break;
                        default:
                            break;
                    }
                    // The encryption and asset-identification branches have already moved the
                    // parser to their closing tag, so this step goes past it.
                    event = parser.next();
                }

                // replace the stored values with the parsed ones
                synchronized (values) {
                    // Clear followed by putAll makes values an exact copy of tmpValues. A lookup
                    // started by loadDefaults during initialSetup delivers its result after this,
                    // and stores monitor_server_ip only if the parsed monitor_server is still the
                    // default host.
                    values.clear();
                    values.putAll(tmpValues);
                }

            } catch (Exception e) {
                // values keeps whatever it held when parsing began, which is the reloaded defaults
                // when initialSetup was true; the caller learns of the failure only through the
                // false result.
                result = false;
                Log.e("c.f.a.a", "parseConfig: Error while parsing XML", e);
            }

        }

        return result;

    }

    /**
     * Writes into the map passed in, not into this store's values, and takes no lock; parseConfig
     * uses these helpers on its private copy. A null value leaves the key unchanged.
     */
    public void putInteger(Map<String, String> values, String key, Integer value) {
        if (value != null) {
            putString(values, key, String.valueOf(value));
        }
    }

    public void putLong(Map<String, String> values, String key, Long value) {
        if (value != null) {
            putString(values, key, String.valueOf(value));
        }
    }

    public void putBoolean(Map<String, String> values, String key, Boolean value) {
        if (value != null) {
            putString(values, key, String.valueOf(value));
        }
    }

    /**
     * Skips null and empty strings, so parsed input can set a key but can never blank it; for
     * example url="" leaves the earlier server in place.
     */
    public void putString(Map<String, String> values, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            values.put(key, value);
        }
    }

    /**
     * Resolve the address of the given host asynchronously and store it under the target key.
     *
     * @param key key whose value must still be the host when the result arrives
     * @param targetKey key that receives the resolved address
     * @param url host to resolve
     */
    public void fetchRemoteValue(String key, String targetKey, String url) {
        // SERIAL_EXECUTOR runs queued tasks one at a time in the order they were submitted, so
        // lookups from repeated loadDefaults calls finish in the order they started.
        new RemoteValueTask(this, key, targetKey, url).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Asynchronously resolves the address of the passed host.
     * The result is only stored if the watched key still holds the host
     * that was used at the time of making the request.
     */
    public class RemoteValueTask extends AsyncTask<String, Void, String> {
        /**
         * Store whose key is checked before writing. fetchRemoteValue passes the enclosing store,
         * so owner is the same object that the setString call in onPostExecute writes to.
         */
        public ConfigStore owner;
        public String key;
        public String targetKey;
        public String url;

        /**
         * Constructor
         *
         */
        public RemoteValueTask(ConfigStore owner, String key, String targetKey, String url) {
            this.owner = owner;
            this.key = key;
            this.targetKey = targetKey;
            this.url = url;
        }

        @Override
        public String doInBackground(String... params) {
            // Runs on a background thread. The params array is not used, because the host comes
            // from the url field set in the constructor.
            return HttpHelper.resolveUrlIp(url);
        }

        @Override
        public void onPostExecute(String result) {
            // ignore response if the watched address has changed
            if (this.url.equals(owner.getString(key))) {
                // The check above compares url with the live value, so if monitor_server changed
                // from the default host to b.example after the lookup started, this result is
                // dropped. url must be non-null for that equals call. setString here is the
                // enclosing store's method, and a null result is stored as null, which reads back
                // as "".
                setString(targetKey, result);
            }
        }

    }

    /**
     * The plain fields below live outside the values map: loadDefaults and parseConfig never
     * change them, and in this class only resetFields and copyFrom write them.
     */
    public String serverProtocol;

    /**
     * @return current state whether userId is available
     */
    public boolean hasServerProtocol() {
        // null and "" both count as absent, and resetFields sets null.
        return !TextUtils.isEmpty(serverProtocol);
    }

    public String encryptKey;

    public String debugServer;
    public Boolean debugEnabled;

    public String metadataServer;

    public String setGetServer;
    public Boolean setGetEnabled;

    public String registerCode;

    public String meId;
    public String settingsVersion;

    /**
     * In this class only the default constructor calls it. meId and settingsVersion start as "0"
     * while the other strings start empty, and serverProtocol starts null, so hasServerProtocol
     * returns false.
     */
    public void resetFields() {
        encryptKey = "";
        debugServer = "";
        debugEnabled = Boolean.FALSE;
        metadataServer = "";
        setGetServer = "";
        setGetEnabled = Boolean.FALSE;
        registerCode = "";
        meId = "0";
        settingsVersion = "0";
        serverProtocol = null;
    }

}
