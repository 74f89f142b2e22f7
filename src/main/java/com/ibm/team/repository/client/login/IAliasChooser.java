package com.ibm.team.repository.client.login;

import java.util.List;

/**
 * Callback interface used to obtain an authentication alias during login calls
 * 
 */
public interface IAliasChooser {
	/**
	 * Returns the choice of the user
	 * 
	 * @param	availableAliases the aliases to choose from
	 * @return	the chosen alias or null.
	 */
	
	public String chooseAlias(final List<String> availableAliases);
}
