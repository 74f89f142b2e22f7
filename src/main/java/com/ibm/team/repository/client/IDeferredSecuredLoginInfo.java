/*
 * Lets a caller register a callback that fetches secured login properties for an ILoginInfo2 and
 * may throw SavedPasswordNotObtainedException.
 */
package com.ibm.team.repository.client;

public interface IDeferredSecuredLoginInfo {

	public static interface ISecuredLoginPropertiesCallback {
		
		public void fetchSecuredLoginProperties(ILoginInfo2 loginInfo) throws SavedPasswordNotObtainedException;
		
	}
	
	public void setSecuredLoginPropertiesCallback(ISecuredLoginPropertiesCallback callback);
	
}
