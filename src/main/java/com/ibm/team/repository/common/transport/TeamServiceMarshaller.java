package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * The one wire format of the service calls, written and read by client and server alike.
 * <p>
 * Values travel as Java object streams in which every EObject is replaced by its XMI text (a
 * self-contained copy of the object and its contents), and read back as an equal EObject of the
 * same class. A service call is the three values method name, parameter type names and
 * arguments; its answer is the return value, or the thrown Throwable.
 * </p>
 */
public final class TeamServiceMarshaller {

    /**
     * The content type of bodies written by {@link #write(OutputStream, Object...)}.
     */
    public static final String CONTENT_TYPE = "application/x-java-serialized-object"; //$NON-NLS-1$

    /** Touching the model package registers it, so that XMI of items can be read. */
    private static final EPackage REPOSITORY_PACKAGE = RepositoryPackage.eINSTANCE;

    /**
     * Both toXmi and fromXmi turn text into bytes with UTF-8, so the XMI encoding must stay UTF-8
     * too, or non-ASCII text would be garbled.
     */
    private static final Map<String, Object> XMI_OPTIONS = Collections.<String, Object> singletonMap(
            XMLResource.OPTION_ENCODING, "UTF-8"); //$NON-NLS-1$

    private TeamServiceMarshaller() {
    }

    /**
     * Writes the objects, one after the other, as one object stream.
     */
    public static void write(OutputStream out, Object... objects) throws IOException {
        // Each call writes its own stream header, so each write must be read back by its own read
        // call on a fresh stream.
        ObjectOutputStream stream = new EObjectReplacingOutputStream(out);
        for (Object object : objects)
            stream.writeObject(object);
        // Flushed, not closed, so the caller keeps owning out and may write more after it.
        stream.flush();
    }

    /**
     * Reads the given number of objects written by {@link #write(OutputStream, Object...)}.
     */
    public static Object[] read(InputStream in, int count) throws IOException {
        ObjectInputStream stream = new EObjectResolvingInputStream(in);
        // The count must match what was written: fewer leaves bytes unread, and more ends in an
        // IOException at the end of the stream.
        Object[] objects = new Object[count];
        try {
            for (int i = 0; i < count; i++)
                objects[i] = stream.readObject();
        } catch (ClassNotFoundException e) {
            // A class unknown on this side becomes an IOException, so callers handle one exception
            // type for a body that cannot be read.
            throw new IOException(e.getMessage(), e);
        }
        return objects;
    }

    /**
     * Writes a thrown exception. When it cannot be serialized (e.g. a field or cause of it is not
     * serializable) a TeamRepositoryException with its text and stack trace is written instead.
     */
    public static void writeThrowable(OutputStream out, Throwable throwable) throws IOException {
        // Writing into a buffer first means a failure part way leaves nothing half written on out;
        // the buffer is reset before the replacement is written.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            write(buffer, throwable);
        } catch (IOException e) {
            buffer.reset();
            // toString keeps the class name and message of the original throwable, which the
            // replacement's own class no longer shows.
            TeamRepositoryException replacement = new TeamRepositoryException(throwable.toString());
            replacement.setStackTrace(throwable.getStackTrace());
            write(buffer, replacement);
        }
        buffer.writeTo(out);
    }

    /**
     * @return the names ({@link Class#getName()}) of the parameter types of the method, as sent
     *         in a service call
     */
    public static String[] getParameterTypeNames(Method method) {
        Class<?>[] types = method.getParameterTypes();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = types[i].getName();
        return names;
    }

    /**
     * @return the public method of the service interface with this name and these parameter
     *         type names
     */
    public static Method findMethod(Class<?> serviceInterface, String name, String[] parameterTypeNames)
            throws NoSuchMethodException {
        for (Method method : serviceInterface.getMethods()) {
            // Comparing the parameter type names as well as the name tells overloads apart.
            if (method.getName().equals(name)
                    && Arrays.equals(getParameterTypeNames(method), parameterTypeNames))
                return method;
        }
        throw new NoSuchMethodException(serviceInterface.getName() + '.' + name);
    }

    /**
     * @return the XMI text of a copy of the object and its contents
     */
    public static String toXmi(EObject object) throws IOException {
        // The URI only names the resource; save and load use the given streams.
        XMIResource resource = new XMIResourceImpl(URI.createURI("marshalled.xmi")); //$NON-NLS-1$
        // a copy, because adding the object itself to the resource would take it out of its container
        resource.getContents().add(EcoreUtil.copy(object));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resource.save(out, XMI_OPTIONS);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * @return the object of the XMI text written by {@link #toXmi(EObject)}, in no resource
     * @throws IOException if the text cannot be read; the cause tells why (e.g. a
     *         FeatureNotFoundException for a feature this side does not know)
     */
    public static EObject fromXmi(String xmi) throws IOException {
        XMIResource resource = new XMIResourceImpl(URI.createURI("marshalled.xmi")); //$NON-NLS-1$
        resource.load(new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8)), XMI_OPTIONS);
        // Only the first root is returned; toXmi always writes exactly one.
        if (resource.getContents().isEmpty())
            throw new IOException("No object in the XMI text"); //$NON-NLS-1$
        EObject object = resource.getContents().get(0);
        // Clearing the contents takes the object out of the resource, so it is returned in no
        // resource, as documented.
        resource.getContents().clear();
        return object;
    }

    /**
     * Stands for an EObject in an object stream.
     */
    private static final class XmiHolder implements Serializable {

        private static final long serialVersionUID = 1L;

        final String xmi;

        XmiHolder(String xmi) {
            this.xmi = xmi;
        }
    }

    private static final class EObjectReplacingOutputStream extends ObjectOutputStream {

        EObjectReplacingOutputStream(OutputStream out) throws IOException {
            super(out);
            // Without this, replaceObject is never called and EObjects would go through plain
            // serialization.
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object object) throws IOException {
            // Each EObject becomes an XmiHolder, and EObjectResolvingInputStream turns it back
            // into an equal object.
            if (object instanceof EObject)
                return new XmiHolder(toXmi((EObject) object));
            return object;
        }
    }

    private static final class EObjectResolvingInputStream extends ObjectInputStream {

        EObjectResolvingInputStream(InputStream in) throws IOException {
            super(in);
            // Without this, resolveObject is never called and the reader would get XmiHolders
            // instead of EObjects.
            enableResolveObject(true);
        }

        @Override
        protected Object resolveObject(Object object) throws IOException {
            if (object instanceof XmiHolder)
                return fromXmi(((XmiHolder) object).xmi);
            return object;
        }
    }
}
