package oracle.pgx.loaders.api;

/**
 * What a load is restricted to, handed to {@link GraphParsingContext#initialize}. It holds no
 * restriction: every vertex and edge is loaded.
 */
public class FilterContext {
}
