package oracle.pgx.loaders.api.entity;

/**
 * A row of a graph stored as rows. Loaders that store vertices and edges apart have none.
 */
public class LoaderRow {
}
