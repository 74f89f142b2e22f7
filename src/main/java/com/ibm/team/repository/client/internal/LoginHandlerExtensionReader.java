/*
 * Tracks the login handlers contributed to the loginHandler extension point of
 * com.ibm.team.repository.client, through one shared instance created when the class loads. Each
 * added "handler" element becomes a Descriptor in a list, and a removed element is matched back to
 * its descriptor by class name. A descriptor creates its handler objects lazily on first request
 * and keeps them. It accepts either a loginHandler2Class attribute, which is used directly, or a
 * legacy class attribute, whose handler is wrapped in a LoginHandlerWrapper. Callers get a
 * snapshot array of the descriptors through getLoginHandlers.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.util.ExtensionReader;
import com.ibm.team.repository.transport.client.IOAuthHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Used to find out the login handlers attached to the com.ibm.team.repository.client plugin.
 */
public class LoginHandlerExtensionReader extends ExtensionReader {

	public static LoginHandlerExtensionReader INSTANCE = new LoginHandlerExtensionReader();

	private static final String EXTENSIONPOINT_ID = "loginHandler"; //$NON-NLS-1$

	protected static Log log = LogFactory.getLog(LoginHandlerExtensionReader.class);

	/**
	 * Accessed only while synchronized on the list itself, because extensions can be added,
	 * removed and listed from different threads.
	 */
	private final List<Descriptor> loginHandlers = new ArrayList<Descriptor>();

	/**
	 * Wraps one contributed configuration element; the handler objects and the priority are read
	 * from it on first use.
	 */
	public static class Descriptor {
		private IConfigurationElement element = null;
		private ILoginHandler2 handler2;
		private IOAuthHandler oauthHandler;
		private int priority = 0;
		
		private static String getLoginHandlerClassName(IConfigurationElement element) {
			String value = element.getAttribute(Descriptor.CLASS);
			return value;
		}
		
		private static String getLoginHandler2ClassName(IConfigurationElement element) {
			String value = element.getAttribute(Descriptor.LOGIN_HANDLER_2_CLASS);
			return value;
		}
		
		public static final String HANDLER = "handler"; //$NON-NLS-1$
		public static final String CLASS = "class"; //$NON-NLS-1$
		public static final String OAUTH_HANDLER_CLASS = "oauthHandlerClass"; //$NON-NLS-1$
		public static final String PRIORITY = "priority"; //$NON-NLS-1$
		public static final String LOGIN_HANDLER_2_CLASS = "loginHandler2Class"; //$NON-NLS-1$

		public Descriptor(IConfigurationElement element) {
			this.element = element;
		}
		public IConfigurationElement getElement() {
			return element;
		}
		
		public IOAuthHandler getOAuthHandler() {
			// A failed creation is logged and leaves the field null, so the next call tries again.
			if (oauthHandler == null) {
				try {
					oauthHandler = (IOAuthHandler) element.createExecutableExtension(OAUTH_HANDLER_CLASS);
				} catch (CoreException e) {
					oauthHandler = null;
					LoginHandlerExtensionReader.log.error(e.getMessage(), e);
				}
			}
			return oauthHandler;
		}

		public ITeamRepository.ILoginHandler getLoginHandler() {
			ILoginHandler2 handler = getHandler();
			// Only a legacy handler comes back here, unwrapped from its LoginHandlerWrapper; a
			// handler given through loginHandler2Class yields null.
			if (handler != null && handler instanceof LoginHandlerWrapper) {
				return ((LoginHandlerWrapper) handler).getHander();
			}
			return null;
		}

		/**
		 * loginHandler2Class takes precedence over class when both are present. If neither is set,
		 * handler2 stays null and the warning is logged again on every call.
		 */
		private ILoginHandler2 getHandler() {
			if (handler2 == null) {
				try {
					if (getLoginHandler2ClassName() != null) {
						handler2 = (ILoginHandler2) element.createExecutableExtension(LOGIN_HANDLER_2_CLASS);
					} else if (getLoginHandlerClassName() != null) {
						ITeamRepository.ILoginHandler handler = (ITeamRepository.ILoginHandler) element.createExecutableExtension(CLASS);
						handler2 = new LoginHandlerWrapper(handler);
					}	else {
						log.warn("LoginHandler needs to specify either class or loginHandler2Class attribute."); //$NON-NLS-1$
					}
				} catch (CoreException e) {
					handler2 = null;
					log.error(e.getMessage(), e);
				}
			}
			return handler2;
		}
		
		public ILoginHandler2 getLoginHandler2() {
			return getHandler();
		}

		private String getLoginHandlerClassName() {
			IConfigurationElement el = getElement();
			String value = el.getAttribute(CLASS);
			return value;
		}

		private String getLoginHandler2ClassName() {
			IConfigurationElement el = getElement();
			String value = el.getAttribute(LOGIN_HANDLER_2_CLASS);
			return value;
		}

		/**
		 * Treats values less than zero as zero.
		 * 
		 * @return value of the priority attribute, default is 0
		 */
		public int getPriority() {
			// Zero also means "not read yet", so a stored zero, a negative value or an unparsable
			// value is read again on each call. For example "5" gives 5, "-3" gives 0, "abc" gives
			// 0, and a missing attribute makes parseInt fail on null, which also gives 0.
			if (priority == 0) {
				String number = element.getAttribute(Descriptor.PRIORITY);
				try {
					priority = Integer.parseInt(number);
					if (priority < 0)
						priority = 0;
				} catch (NumberFormatException e) {
					priority = 0;
				}
			}
			return priority;
		}
	}

	private LoginHandlerExtensionReader() {
		super("com.ibm.team.repository.client", EXTENSIONPOINT_ID); //$NON-NLS-1$
		earlyStart();
	}

	protected boolean handleExtensionAdded(IConfigurationElement element) {
		final String ID = element.getName();
		// Elements with any other name are not tracked, and returning false reports them as not
		// handled.
		if (ID.equals(Descriptor.HANDLER)) {
			Descriptor descriptor = new Descriptor(element);
			synchronized (loginHandlers) {
				loginHandlers.add(descriptor);
			}
			return true;
		}
		return false;
	}

	/**
	 * @param element
	 *            non-null
	 * @return true if a matching handler was removed, false otherwise
	 */
	protected boolean handleExtensionRemoved(IConfigurationElement element) {
		// The key is the loginHandler2Class attribute when present, otherwise the class attribute.
		// It may still be null, in which case nothing matches.
		String key = Descriptor.getLoginHandler2ClassName(element);
		if (key == null) {
			key = Descriptor.getLoginHandlerClassName(element);
		}
		Object value = null;
		boolean removed;
		synchronized (loginHandlers) {
			int size = loginHandlers.size();
			int index = 0;
			boolean found = false;
			for (; index < size; index++) {
				final Descriptor descriptor = loginHandlers.get(index);
				String loginHandlerClassName = descriptor.getLoginHandlerClassName();
				String loginHandler2ClassName = descriptor.getLoginHandler2ClassName();
				// The key may match either attribute of a stored descriptor, and only the first
				// matching descriptor is removed.
				found = (key != null) && (key.equals(loginHandlerClassName) || key.equals(loginHandler2ClassName));
				if (found) {
					break;
				}
			}
			if (found) {
				value = loginHandlers.remove(index);
			}
			removed = (value != null);
		}
		return removed;
	}
	
	/**
	 * @return the list of current login handler descriptors
	 */
	public Descriptor[] getLoginHandlers() {
		synchronized (loginHandlers) {
			// Returns a copy, so callers can iterate it while handlers are added or removed.
			return loginHandlers.toArray(new Descriptor[loginHandlers.size()]);
		}
	}

}
