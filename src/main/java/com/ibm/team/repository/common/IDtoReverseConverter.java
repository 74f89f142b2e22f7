package com.ibm.team.repository.common;

/**
 * A transfer object that turns back into the Java object it describes.
 */
public interface IDtoReverseConverter<T> {

    /**
     * The type of the result is fixed by T.
     */
    public T toJavaObject();
}
