/*
 * Stores HTTP headers as a map from a name to an ordered list of values, so one name can carry
 * several values. Every method synchronizes on the instance. The readers return copies wrapped as
 * unmodifiable, so callers cannot change the stored lists. Name lookups are case-sensitive because
 * keys go straight into the map.
 */
package net.valvato.framework.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HttpHeaders implements Serializable {

    private static final long serialVersionUID = -4953781862024963243L;
    private final ConcurrentMap<String, List<String>> headers = new ConcurrentHashMap<String, List<String>>();


    /**
     * Appends instead of replacing: adding "Accept" twice keeps both values, and HttpClient sends
     * each one separately. A null key throws NullPointerException, because ConcurrentHashMap
     * rejects null keys.
     */
    public synchronized void addHeader(String key, String value) {
        List<String> list = headers.get(key);

        if (list != null) {
            list.add(value);
        } else {
            list = new ArrayList<String>();
            list.add(value);
            headers.put(key, list);
        }
    }


    /**
     * Returns the first value added under the name, or null when the name is absent.
     */
    public synchronized String getHeader(String key) {
        List<String> list = headers.get(key);
        if ((list != null) && (!list.isEmpty())) {
            return list.get(0);
        }

        return null;
    }


    public synchronized List<String> getHeaders(String key) {
        List<String> values = new ArrayList<String>();
        List<String> list = headers.get(key);
        if (list != null) {
            for (String v : list) {
                values.add(v);
            }
        }
        return Collections.unmodifiableList(values);
    }


    /**
     * Copies every list, so later addHeader or removeHeader calls do not change a map already
     * returned.
     */
    public synchronized Map<String, List<String>> getHeaders() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> values = new ArrayList<String>();
            for (String v : entry.getValue()) {
                values.add(v);
            }
            map.put(entry.getKey(), Collections.unmodifiableList(values));
        }

        return Collections.unmodifiableMap(map);
    }

    public synchronized void removeHeader(String key) {
        headers.remove(key);
    }


    /**
     * Removes only the first equal value, then drops the name once its list is empty, so getHeader
     * returns null rather than reading an empty list.
     */
    public synchronized void removeHeader(String key, String value) {
        List<String> list = headers.get(key);
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) {
                headers.remove(key);
            }
        }
    }

    /**
     * Writes one "name=value" line per value; names follow HashMap iteration order, so their order
     * is not fixed.
     */
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, List<String>> entry : getHeaders().entrySet()) {
            for (String value : entry.getValue()) {
                buffer.append(entry.getKey() + "=" + value + "\n");
            }
        }
        return buffer.toString();
    }
}
