package com.ibm.team.repository.common.model;

/**
 * What an OAuth consumer keeps about a service provider: its realm and the consumer key and secret
 * registered with it.
 */
public class OAuthServiceProviderInfo extends ModelObject {

    /**
     * Instances come from the factory, which sets the class the accessors look features up in.
     */
    protected OAuthServiceProviderInfo() {
        super();
    }

    public String getRealm() {
        return (String) get("realm"); //$NON-NLS-1$
    }

    public void setRealm(String realm) {
        set("realm", realm); //$NON-NLS-1$
    }

    public String getConsumerKey() {
        return (String) get("consumerKey"); //$NON-NLS-1$
    }

    public void setConsumerKey(String consumerKey) {
        set("consumerKey", consumerKey); //$NON-NLS-1$
    }

    /**
     * Not transient, so it is written with the object like the other features.
     */
    public String getConsumerSecret() {
        return (String) get("consumerSecret"); //$NON-NLS-1$
    }

    public void setConsumerSecret(String consumerSecret) {
        set("consumerSecret", consumerSecret); //$NON-NLS-1$
    }
}
