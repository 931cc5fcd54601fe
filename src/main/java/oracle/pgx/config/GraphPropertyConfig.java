package oracle.pgx.config;

import oracle.pgx.common.types.PropertyType;

/**
 * A vertex or edge property: its column name and its type.
 */
public class GraphPropertyConfig {

    private String name;
    private PropertyType type;

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }
}
