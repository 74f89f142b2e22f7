/*
 * Describes one contribution to the loginInfo extension point. It records the element's class and
 * name attributes during initialization and instantiates the named class on request.
 * LoginInfoExtensionReader creates one descriptor per contributed element and keys it by the
 * recorded class name.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class LoginInfoElementDescriptor extends AbstractElementDescriptor {

	private static final String EXTENSION_POINT_ID = "loginInfo"; //$NON-NLS-1$
	
	private static final String CLASS_ATT = "class"; //$NON-NLS-1$
	private static final String NAME_ATT = "name"; //$NON-NLS-1$

	private String name;
	private String classname;
	
	protected LoginInfoElementDescriptor(IConfigurationElement element) {
		super(element, EXTENSION_POINT_ID);
	}

	@Override
	protected void initialize() {
		super.initialize();
		// These attributes are read once here and kept in fields, so the getters return the values
		// from initialization unless a setter replaces them.
		setClassName(getAttribute(CLASS_ATT));
		setName(getAttribute(NAME_ATT));
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setClassName(String classname) {
		this.classname = classname;
	}

	public String getClassName() {
		return classname;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * The class named by the class attribute is instantiated, and the result is cast to
	 * ILoginInfo2. Failures in creation surface as CoreException.
	 */
	public ILoginInfo2 createImplementation() throws CoreException {
		return (ILoginInfo2)createInstance(CLASS_ATT);
	}	
}
