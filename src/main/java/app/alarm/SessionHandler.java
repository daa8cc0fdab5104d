package app.alarm;

import app.cache.store.ResourceCache;

import java.util.ArrayList;

/** The state of a resource check: its cache and the items it found to fetch. */
public class SessionHandler {

    public ResourceCache cache;
    public ArrayList items;
}
