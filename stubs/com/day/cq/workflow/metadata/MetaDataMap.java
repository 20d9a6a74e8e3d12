package com.day.cq.workflow.metadata;

import java.util.HashMap;

/** Stand-in for AEM's workflow API. */
public class MetaDataMap extends HashMap<String, Object> {

    public <T> T get(String name, Class<T> type) {
        Object value = get(name);
        // Other types give null here, whereas AEM's MetaDataMap.get converts the value to the
        // requested type.
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
