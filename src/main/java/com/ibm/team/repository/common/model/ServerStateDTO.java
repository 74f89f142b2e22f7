package com.ibm.team.repository.common.model;

/**
 * The server's state id, which changes when the server is reset, and the reason of the last change.
 */
public class ServerStateDTO extends ModelObject {

    /**
     * Created only through createServerStateDTO.
     */
    protected ServerStateDTO() {
        super();
    }

    /**
     * Not unsettable, so eIsSet is false both when never set and when set to null.
     */
    public String getServerStateId() {
        return (String) get("serverStateId"); //$NON-NLS-1$
    }

    public void setServerStateId(String serverStateId) {
        set("serverStateId", serverStateId); //$NON-NLS-1$
    }

    public String getLastStateChangeMessage() {
        return (String) get("lastStateChangeMessage"); //$NON-NLS-1$
    }

    public void setLastStateChangeMessage(String lastStateChangeMessage) {
        set("lastStateChangeMessage", lastStateChangeMessage); //$NON-NLS-1$
    }
}
