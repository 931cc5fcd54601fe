package oracle.pgx.loaders.api;

import java.sql.SQLException;

import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;

/**
 * Reads one partition of a graph whose vertices and edges are stored apart: after a prepare call,
 * the next element is taken while {@link #hasMoreElements()} is true.
 */
public interface SeparatedParser {

    void parseHeader() throws LoaderException;

    void prepareVertexLoading() throws LoaderException;

    void prepareEdgeLoading() throws LoaderException;

    void prepareRowLoading() throws LoaderException;

    boolean hasMoreElements() throws SQLException;

    LoaderVertex getNextVertex() throws SQLException;

    LoaderEdge getNextEdge() throws SQLException;

    LoaderRow getNextRow() throws Exception;

    void close() throws LoaderException;
}
