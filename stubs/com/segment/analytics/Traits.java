// Local stand-in for the outside library class com.segment.analytics.Traits.
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Traits extends LinkedHashMap<String, Object> {

    public Traits putEmail(String email) {
        put("email", email);
        return this;
    }
}
