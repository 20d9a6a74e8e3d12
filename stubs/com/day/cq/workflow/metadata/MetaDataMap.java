package com.day.cq.workflow.metadata;

import java.util.HashMap;

/** Stand-in for AEM's workflow API (the maker's, not served): only what this project calls. */
public class MetaDataMap extends HashMap<String, Object> {

    /** The value under name when it is of that type, else null. */
    public <T> T get(String name, Class<T> type) {
        Object value = get(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
