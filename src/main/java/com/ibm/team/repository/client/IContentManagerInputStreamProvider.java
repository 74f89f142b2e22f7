package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The flag values are distinct bits, 1 and 2, so both fit in one int. For example, 3 sets both.
 */
public interface IContentManagerInputStreamProvider {

	// end point is local, and rules for timing out or stalling
	// do not apply
	public final static int FLAG_LOCAL_SCAN = 1;
	// read stream for upload
	public final static int FLAG_TRANSFER = 2;
	
	/**
	 * Provide an input stream.  This method can be called multiple times.
	 * If the stream is being renewed, FLAG_LOCAL_SCAN will be specified
	 */
	public InputStream getInputStream(int flags) throws IOException, TeamRepositoryException;
	
	/**
	 * Give the subclass a chance to wrap the input stream. This method 
	 * must be called in sequence with getInputStream.  Subclasses
	 * can enforce some of the constraints in the method of this
	 * interface.  See TransferInputStreamProvider.
	 */
	public InputStream wrapInputStream(InputStream is)  throws IOException, TeamRepositoryException;
	
}
