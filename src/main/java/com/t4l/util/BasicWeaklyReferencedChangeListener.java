package com.t4l.util;

import com.t4l.error.ErrorManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.event.ChangeEvent;

/**
 * A weakly referenced ChangeListener that calls a method of its object, named when
 * the listener is made. The method is called with the given arguments; with none
 * given, a method without parameters is called, or else one that takes the event.
 */
public class BasicWeaklyReferencedChangeListener<T> extends WeaklyReferencedChangeListener<T> {
	final String methodName;
	final Object[] args;

	public BasicWeaklyReferencedChangeListener(T object, String methodName) {
		this(object, methodName, null);
	}

	public BasicWeaklyReferencedChangeListener(T object, String methodName, Object[] args) {
		super(object);
		this.methodName = methodName;
		this.args = args;
	}

	public void stateChanged(T object, ChangeEvent e) {
		invoke(object, methodName, args, e);
	}

	/**
	 * Calls the named method of object (it may be private, static or inherited).
	 * With args null or empty, a method without parameters is preferred, else one
	 * that takes the event.
	 */
	static void invoke(Object object, String methodName, Object[] args, Object event) {
		// A null args array and an empty one are treated alike: both first look for a method with
		// no parameters.
		boolean noArgs = args == null || args.length == 0;
		Method m = findMethod(object.getClass(), methodName, noArgs ? 0 : args.length, null);
		Object[] callArgs = noArgs ? new Object[0] : args;
		// The event is tried as the single parameter only when no args were given. A method whose
		// parameter is a supertype of the event, such as Object, also matches.
		if (m == null && noArgs && event != null) {
			m = findMethod(object.getClass(), methodName, 1, event.getClass());
			callArgs = new Object[] { event };
		}
		if (m == null)
			throw new IllegalArgumentException("no method " + methodName + " in " + object.getClass().getName());
		try {
			// Lets private methods, and methods of non-public classes, be called.
			m.setAccessible(true);
			m.invoke(object, callArgs);
		} catch (InvocationTargetException e) {
			// Errors thrown by the called method are reported rather than rethrown, so they never
			// reach the code that fired the event.
			ErrorManager.println(e.getCause() != null ? e.getCause() : e);
		} catch (IllegalAccessException e) {
			ErrorManager.println(e);
		}
	}

	private static Method findMethod(Class<?> c, String name, int paramCount, Class<?> paramType) {
		// Searches the class first, then each superclass. The first match wins, and since
		// getDeclaredMethods has no set order, equal-count overloads are chosen arbitrarily.
		for (; c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				if (!m.getName().equals(name) || m.getParameterTypes().length != paramCount)
					continue;
				if (paramType != null && !m.getParameterTypes()[0].isAssignableFrom(paramType))
					continue;
				return m;
			}
		}
		return null;
	}
}
