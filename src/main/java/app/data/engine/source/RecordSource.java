package app.data.engine.source;

/**
 * Where a data map's rows come from when a loader has a source of its own; the loaders here are
 * filled by the connection and have none.
 */
public interface RecordSource {
}
