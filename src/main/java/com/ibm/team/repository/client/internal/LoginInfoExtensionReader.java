/*
 * Collects the login info contributions to the loginInfo extension point of
 * com.ibm.team.repository.client in a single shared instance. Each added element becomes a
 * LoginInfoElementDescriptor that is stored in a map by its class name, and it is removed by the
 * same key. Callers look up descriptors by class name, list the known names, or ask for the
 * default descriptor, which is the one whose class is UsernameAndPasswordLoginInfo.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

public class LoginInfoExtensionReader extends ExtensionRegistryReader<LoginInfoElementDescriptor> {
	private static final String EXTENSION_POINT_ID = "loginInfo"; //$NON-NLS-1$

	private LoginInfoElementDescriptor defaultDescriptor = null;
	/**
	 * A second contribution with the same class name replaces the first one here.
	 */
	private Map<String, LoginInfoElementDescriptor> descriptors = new HashMap<String, LoginInfoElementDescriptor>();

	public final static LoginInfoExtensionReader INSTANCE = new LoginInfoExtensionReader();

	protected LoginInfoExtensionReader() {
		super("com.ibm.team.repository.client", EXTENSION_POINT_ID); //$NON-NLS-1$
	}

	/**
	 * Returns a new list, so changing it does not affect the map.
	 */
	public List<String> getIDs() {
		return new ArrayList<String>(descriptors.keySet());
	}

	public LoginInfoElementDescriptor getDescriptor(String id) {
		return descriptors.get(id);
	}
	
	/**
	 * @return the default descriptor
	 */
	public LoginInfoElementDescriptor getDefaultDescriptor() {
		// The search runs until a match is found, and a null result repeats the search on later
		// calls. The loop does not stop early, so the last matching descriptor wins.
		if (defaultDescriptor == null) {
			List<LoginInfoElementDescriptor> desc = getDescriptors();
			String defaultClassName = UsernameAndPasswordLoginInfo.class.getName();
			for (LoginInfoElementDescriptor descriptor : desc) {
				if (defaultClassName.equals(descriptor.getClassName())) {
					defaultDescriptor = descriptor;
				}
			}
		}
		return defaultDescriptor;
	}

	@Override
	protected LoginInfoElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
		LoginInfoElementDescriptor d = new LoginInfoElementDescriptor(element);
		descriptors.put(d.getClassName(), d);
		return d;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, LoginInfoElementDescriptor descriptor) throws Exception {
		// The entry is removed by class name, which also drops a later descriptor that had
		// replaced this one under the same name.
		descriptors.remove(descriptor.getClassName());
	}
}
