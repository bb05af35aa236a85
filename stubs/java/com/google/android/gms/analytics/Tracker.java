package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker, which no registry serves: it sends nothing and keeps
 * the hits it was given.
 */
public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    public void send(Map<String, String> params) {
        sent.add(params);
    }
}
