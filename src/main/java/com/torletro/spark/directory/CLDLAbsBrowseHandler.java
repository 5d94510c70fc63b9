/*
 * Routes directory actions through a tree of handlers keyed by id prefix. A request's id is
 * matched to the longest sub-handler key, the key and its connector are stripped into a copied
 * argument, and the chosen sub-handler answers. Browse and update then put the key back in front
 * of the returned ids; create, destroy and search do not. An empty id lists the sub-handlers as
 * containers in the order their keys were first added, paged by startIndex and returnCount.
 */
package com.torletro.spark.directory;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A directory handler with sub-handlers, each under a key. An id that starts with a key (the key
 * alone, or the key and "_") goes to that sub-handler with the key and "_" taken off, and the ids
 * it answers with get the key put back in front. An empty id lists the sub-handlers.
 */
public abstract class CLDLAbsBrowseHandler implements ICLDLBrowseHandler, CLDL {
    private final String mIdPrefix;
    private final String mName;
    /**
     * Guarded by its own monitor; readers copy the map or look up under the lock, so handlers may
     * be added or removed while requests run.
     */
    private final LinkedHashMap<String, CLDLAbsBrowseHandler> mSubHandlers = new LinkedHashMap<String, CLDLAbsBrowseHandler>();

    public CLDLAbsBrowseHandler(String idPrefix, String name) {
        mIdPrefix = idPrefix;
        mName = name;
    }

    public void addSubHandler(CLDLAbsBrowseHandler handler) {
        // The handler's own id prefix becomes its key; adding under an existing key replaces the
        // earlier handler.
        addSubHandler(handler.mIdPrefix, handler);
    }

    public void addSubHandler(String key, CLDLAbsBrowseHandler handler) {
        synchronized (mSubHandlers) {
            mSubHandlers.put(key, handler);
        }
    }

    public void removeSubHandler(String key) {
        synchronized (mSubHandlers) {
            mSubHandlers.remove(key);
        }
    }

    public String getUrlPrefix() {
        return "";
    }

    /**
     * The longest key that the id starts with, or null.
     */
    private String findKey(String id) {
        String found = null;
        synchronized (mSubHandlers) {
            // Keys "a" and "a_b" both match id "a_b_7". The longer key, "a_b", wins, so a nested
            // key is not taken over by a shorter one.
            for (String key : mSubHandlers.keySet()) {
                if ((id.equals(key) || id.startsWith(key + ID_CONNECTOR))
                        && (found == null || key.length() > found.length())) {
                    found = key;
                }
            }
        }
        return found;
    }

    private CLDLAbsBrowseHandler getSubHandler(String key) {
        synchronized (mSubHandlers) {
            return mSubHandlers.get(key);
        }
    }

    private static CLDLBrowseArgument subArgument(CLDLBrowseArgument arg, String key) {
        CLDLBrowseArgument sub = new CLDLBrowseArgument(arg);
        // An id equal to the key leaves an empty id, the sub-handler's root; "music_12" under key
        // "music" becomes "12".
        sub.id = (arg.id.length() > key.length()) ? arg.id.substring(key.length() + 1) : "";
        return sub;
    }

    private String routeKey(CLDLBrowseArgument arg) throws CLDLException.CLDLNoSuchObjectException {
        String key = findKey(arg.id);
        if (key == null) {
            // The exception carries fullId, the id as the page sent it, not the stripped
            // remainder.
            throw new CLDLException.CLDLNoSuchObjectException(arg.fullId);
        }
        return key;
    }

    @Override
    public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException {
        if (arg.id == null || arg.id.length() == 0) {
            ArrayList<Map.Entry<String, CLDLAbsBrowseHandler>> entries;
            synchronized (mSubHandlers) {
                entries = new ArrayList<Map.Entry<String, CLDLAbsBrowseHandler>>(mSubHandlers.entrySet());
            }
            int num = entries.size();
            // The end is worked out in long, so startIndex + returnCount cannot overflow. A sum
            // past the count, or a negative sum from a negative returnCount, means everything to
            // the end.
            long end = (long) arg.startIndex + arg.returnCount;
            if (end > num || end < 0) {
                end = num;
            }
            // A negative startIndex counts from 0. A start past the end adds nothing, while the
            // total is still set.
            for (int i = Math.max(arg.startIndex, 0); i < end; i++) {
                Map.Entry<String, CLDLAbsBrowseHandler> e = entries.get(i);
                result.add(new CLDLContainer(e.getKey(), null, 0, e.getValue().mName));
            }
            result.setTotalMatches(num);
            return;
        }
        String key = routeKey(arg);
        getSubHandler(key).browse(subArgument(arg, key), result);
        // This runs after the sub-handler has filled the result, so the ids it added get this key
        // put back in front.
        result.appendObjectIdPrefix(key);
    }

    @Override
    public void createObject(CLDLBrowseArgument arg, JSONArray ids, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException {
        if (arg.id == null || arg.id.length() == 0) {
            return;
        }
        String key = routeKey(arg);
        getSubHandler(key).createObject(subArgument(arg, key), ids, result);
    }

    @Override
    public void destroyObject(CLDLBrowseArgument arg, JSONArray ids, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException {
        if (arg.id == null || arg.id.length() == 0) {
            return;
        }
        String key = routeKey(arg);
        getSubHandler(key).destroyObject(subArgument(arg, key), ids, result);
    }

    @Override
    public void updateObject(CLDLBrowseArgument arg, String value, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException {
        if (arg.id == null || arg.id.length() == 0) {
            return;
        }
        String key = routeKey(arg);
        getSubHandler(key).updateObject(subArgument(arg, key), value, result);
        result.appendObjectIdPrefix(key);
    }

    @Override
    public void search(CLDLBrowseArgument arg, String searchCriteria, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException {
        if (arg.id == null || arg.id.length() == 0) {
            return;
        }
        String key = routeKey(arg);
        getSubHandler(key).search(subArgument(arg, key), searchCriteria, result);
    }

    @Override
    public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg) {
        // Unlike the other actions, a missing route gives null rather than an exception. An empty
        // id is routed like any other, reaching a sub-handler only under an empty key.
        if (arg.id == null) {
            return null;
        }
        String key = findKey(arg.id);
        return (key == null) ? null : getSubHandler(key).getItemInputStream(subArgument(arg, key));
    }
}
