package app.linkage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base Java-method-invoking bridge class.
 */
public class MethodBridge3 implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/** The target object. */
	protected BridgeTarget target;
	/** The descriptor of the target object. */
	protected TargetDescriptor descriptor;
	/**
	 * The array of methods on the target object that were
	 * retrieved from the descriptor.
	 */
	protected Method[] methods;

	/**
	 * Creates a bridge without a target.
	 */
	protected MethodBridge3()
	{
		target = null;
		descriptor = null;
		methods = null;
	}

	/**
	 * Creates a bridge for the given target object.
	 * @param object The object whose methods are to be used.
	 * @param types Not used.
	 */
	public MethodBridge3(final Object object, final Object[] types)
	{
		target = (BridgeTarget)object;
		descriptor = target.getDescriptor();
		methods = descriptor.getMethods();
	}

	/**
	 * Saves to the output stream only the target object of this object.
	 * The descriptor and methods are rebuilt from it when reading.
	 * @param out The target stream
	 * @throws IOException Some error occured.
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException
	{
		out.writeObject(target);
	}

	/**
	 * Reads the given object from the stream as the new target of this object,
	 * updating the descriptor and methods.
	 * @param in Source input stream.
	 * @throws IOException Some error occured.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		target = (BridgeTarget)in.readObject();
		descriptor = target.getDescriptor();
		methods = descriptor.getMethods();
	}

	/**
	 * Returns the descriptor of the current target.
	 * @return The descriptor used by this bridge.
	 */
	public final TargetDescriptor getDescriptor()
	{
		return descriptor;
	}

	/**
	 * Returns the current target object.
	 * @return The target object used by this bridge.
	 */
	public final Object getTarget()
	{
		return target;
	}

	/**
	 * Sets the target object for this bridge. As a result, the descriptor
	 * of the new object is obtained and stored in the bridge, and from
	 * then on the new descriptor is to be considered as used by this bridge.
	 * The target is then told about this bridge.
	 * @param object The object to use as target.
	 */
	public final void setTarget(final Object object)
	{
	    target = (BridgeTarget)object;
		descriptor = target.getDescriptor();
		methods = descriptor.getMethods();
		target.setBridge(this);
	}

	/**
	 * Returns the name of the method at the given index of the
	 * descriptor's method table, without its encoded prefix.
	 * @param methodIx Index to the descriptor's method table, pointing
	 * at the method in question.
	 * @return The name of the indexed method.
	 */
	public final String getMethodName(final int methodIx)
	{
		final String methodName = methods[methodIx].getName();
		// Skip the three-character prefix.
		int skip = 3;
		// Skip the digits and the character that follows them.
		while (true)
		{
			final char c = methodName.charAt(skip++);
			if (c < '0' || '9' < c)
			{
				break;
			}
		}
		return methodName.substring(skip);
	}

	/**
	 * Returns the parameter types of the method at the given index
	 * of the descriptor's method table.
	 * @param methodIx Index to the descriptor's method table, pointing
	 * at the method in question.
	 * @return The parameter types of the indexed method.
	 */
	public final Class<?>[] getParameterTypes(final int methodIx)
	{
		return methods[methodIx].getParameterTypes();
	}

	/**
	 * Returns the declared return type of the method at the given index
	 * of the descriptor's method table.
	 * @param methodIx Index to the descriptor's method table, pointing
	 * at the method in question.
	 * @return The return type of the indexed method.
	 */
	public final Class<?> getReturnType(final int methodIx)
	{
		return methods[methodIx].getReturnType();
	}

	/**
	 * Reads the value of a certain public field in the memorized target object.
	 * The field is looked up in the class given by the bridge's descriptor.
	 * @param fieldName String name of the field.
	 * @return The field's value.
	 * @throws RuntimeException If the field is missing or not accessible.
	 */
	public Object getFieldValue(final String fieldName)
	{
		final Class fieldClass = getDescriptor().getTargetClass();
		try
		{
			return fieldClass.getField(fieldName).get(getTarget());
		}
		catch (final NoSuchFieldException e)
		{
			throw new RuntimeException(e.toString());
		}
		catch (final IllegalAccessException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Writes the value of a certain public field in the memorized target object.
	 * The field is looked up in the class given by the bridge's descriptor.
	 * @param fieldName String name of the field.
	 * @param arg Value to set at the field.
	 * @throws RuntimeException If the field is missing or not accessible.
	 */
	public void setFieldValue(final String fieldName, final Object arg)
	{
		final Class fieldClass = getDescriptor().getTargetClass();
		try
		{
			fieldClass.getField(fieldName).set(getTarget(), arg);
		}
		catch (final NoSuchFieldException e)
		{
			throw new RuntimeException(e.toString());
		}
		catch (final IllegalAccessException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Invokes the method with given index in the array of methods. The
	 * target is the memorized object, and the methods are obtained from the
	 * bridge's descriptor.
	 * @param methodIx Index of the method to call.
	 * @param args Array of arguments for the method.
	 * @return The value returned by the method.
	 * @throws Throwable Any exception that the Java method throws is
	 * forwarded; an access failure is wrapped.
	 */
	public Object invokeMethod(final int methodIx, final Object[] args) throws Throwable
	{
		try
		{
			return methods[methodIx].invoke(getTarget(), args);
		}
		catch (final InvocationTargetException e)
		{
			throw e.getTargetException();
		}
		catch (final IllegalAccessException e)
		{
			throw new InvocationAccessException(e);
		}
	}
	
}
