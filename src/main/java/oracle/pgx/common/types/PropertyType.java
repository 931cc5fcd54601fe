package oracle.pgx.common.types;

/**
 * Types of vertex ids and of vertex and edge properties.
 */
public enum PropertyType {
    INTEGER,
    LONG,
    STRING,
    DATE,
    LOCAL_DATE,
    TIME,
    TIMESTAMP,
    TIME_WITH_TIMEZONE,
    TIMESTAMP_WITH_TIMEZONE;

    /**
     * True for the java.time based types; DATE, which stays a java.sql.Date, is not one of them.
     */
    public boolean isTemporalType() {
        switch (this) {
            case LOCAL_DATE:
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }
}
