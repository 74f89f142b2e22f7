/*
 * Registers the custom KeyManagerFactory algorithm name, so JSSE lookups by that name through this
 * provider instantiate KeyStoreKeyManagerFactory.
 */
package com.ibm.team.repository.client.internal.login;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

public class KeyStoreKeyManagerProvider extends Provider {

    private static final long serialVersionUID = -8338671477529082299L;
    public static final String KEY_MANAGER_PROVIDER_NAME = "KeyStoreKeyManager";

    public KeyStoreKeyManagerProvider(){
        super(KEY_MANAGER_PROVIDER_NAME, 1.0, "Jazz Key Manager");

        final Map<Object, Object> map;
        // Under a security manager, writing provider entries needs permission. The entries are
        // therefore gathered in a plain map and copied in inside doPrivileged. Without a security
        // manager they go straight into the provider.
        if (System.getSecurityManager() == null) {
            map = this;
        } else {
            map = new HashMap<Object, Object>();
        }

        map.put("KeyManagerFactory.KeyStoreKeyManager",
                "com.ibm.team.repository.client.internal.login.KeyStoreKeyManagerFactory");
        if (map != this) {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    putAll(map);
                    return null;
                }
            });
        }
    }


}
