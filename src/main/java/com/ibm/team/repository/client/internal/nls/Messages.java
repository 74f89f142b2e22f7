package com.ibm.team.repository.client.internal.nls;

import com.ibm.team.repository.common.util.CommonMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

  private static final String BUNDLE_NAME = "com.ibm.team.repository.client.internal.nls.messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
      .getBundle(BUNDLE_NAME);

    /**
     * Client strings go through CommonMessages. Server strings go through the local bundle below.
     */
    public static String getClientString(String key){
        return CommonMessages.getString(Messages.class, BUNDLE_NAME, key);
    }

    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            checkForWrongKey(key);
            // A missing key comes back as "!key!" so it stands out in the text, unless
            // checkForWrongKey throws first.
            return '!' + key + '!';
        }
    } 
  
    /**
     * Test the given key to see if it is the correct key.  If it is not, then examine
     * the string with the problem, and try to adjust the key string.
     * 
     * This method will help to avoid mistakes that cause strings to be not found.
     * 
     * @param key 
     */
    private static void checkForWrongKey(String key) {
    	// Toggles the "_NoId." prefix. If "_NoId.Foo" is missing but "Foo" exists, or the reverse,
    	// the caller's key is wrong and this throws instead of returning "!key!".
    	String prefix = "_NoId.";  //$NON-NLS-1$
    	
        boolean prefixExists = key.startsWith(prefix);
        String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
        
        try {
        	RESOURCE_BUNDLE.getString(newKey);
    		String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey);  //$NON-NLS-1$
    		System.err.println(error);
    		throw new RuntimeException(error);
        }
        catch (MissingResourceException e) {
        	// Let this be; it's fine.  If the key was wrong, then this would have worked.
        }
    } 
    
    private Messages() {
        //prevent instantiation of class
    }

}
