package com.ibm.team.repository.common;

/**
 * The checked exception of the team repository. It may name the object it came from (its origin,
 * e.g. a repository) and carry extra data; both stay in this JVM and are not serialized.
 */
public class TeamRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient because any object may be stored here. After deserialization, origin and data are
     * null.
     */
    private transient Object origin;

    private transient Object data;

    public TeamRepositoryException(String message) {
        super(message);
    }

    public TeamRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public TeamRepositoryException(Object origin, String message) {
        super(message);
        this.origin = origin;
    }

    /**
     * Following Throwable, the message becomes cause.toString(), or null when the cause is null.
     */
    public TeamRepositoryException(Throwable cause) {
        super(cause);
    }

    public TeamRepositoryException(Object origin, String message, Throwable cause) {
        super(message, cause);
        this.origin = origin;
    }

    /**
     * @return the object this exception came from, or <code>null</code>
     */
    public Object getOrigin() {
        return origin;
    }

    /**
     * Lets a catcher attach the origin after construction. The last value set wins.
     */
    public void setOrigin(Object origin) {
        this.origin = origin;
    }

    /**
     * @return the extra data attached to this exception, or <code>null</code>
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
