package com.t4l.reflect;

import com.t4l.error.ErrorManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

public class Reflection 
{
 /**
  * Reads a static field, private ones included. Any failure (unknown class or field, instance
  * field) is logged and gives null, so null can also mean the field holds null.
  */
 public static Object getFieldValue(String klass, String fieldName)
 {
 	try 
 	{ Class c = Class.forName(klass);
 		Field f = c.getDeclaredField(fieldName);
 		f.setAccessible(true);
 		return f.get(null);
 	}
 	catch (Throwable err)
 	{ ErrorManager.println(err);
 	}
 	return null;
 }
 
 /**
  * Searches declared methods only, not inherited ones. Parameter types must equal params exactly
  * and in order, so a subclass of a parameter type does not match. The first match in declaration
  * order is returned, made accessible; null if none.
  */
 public static Method getMethod(String klass, String method, Class[] params)
 {	try 
 	{ Class c = Class.forName(klass);
 		Method[] ms = c.getDeclaredMethods();
 		for (int i=0; i<ms.length; i++)
 		{	if (ms[i].getName().equals(method))
 			{	Class[] ms_params = ms[i].getParameterTypes();
 				boolean isMatch = false;
 				if (ms_params.length == params.length)
 				{	isMatch = true;
 					// Stops at the first parameter that differs.
 					for (int q=0; q<ms_params.length && isMatch; q++)
 					{	isMatch = ms_params[q].equals(params[q]);
 					}
 				}
 				if (isMatch)
 				{	ms[i].setAccessible(true);
 					return ms[i];
 				}
 			}
 		}
 		System.err.println("no match found for \""+klass+"\" \""+method+"\"");
 	}
 	catch (Throwable err)
 	{ ErrorManager.println(err);
 	}
 	return null;
 }

 /**
  * Algorithmically determine a unique int that can be added 
  * for a new int in a class.  The algorithm simply looks for
  * the largest value of a static int in the class and returns
  * one larger than that.
  */
 public static final int getUniqueInt(Class klass)
 {
 	// Inaccessible private static ints throw on getInt and are skipped. Example: static ints 3 and
 	// 7 give 8; with no static int fields the result is Integer.MIN_VALUE + 1.
 	Field[] fields = klass.getDeclaredFields();
 	int largest = Integer.MIN_VALUE;
 	for (int i=0; i<fields.length; i++)
 	{	if ((fields[i].getModifiers()&Modifier.STATIC) > 0)
 		{	if (fields[i].getType().equals(Integer.TYPE))
 			{	try 
 				{	int cur = fields[i].getInt(null);
 					largest = Math.max(largest, cur);
 				} catch (Throwable err) { err.printStackTrace(); }
 			}
 		}
 	}
 	// If the largest value is Integer.MAX_VALUE this wraps to Integer.MIN_VALUE.
 	return largest+1;
 }


 /**
  * Return the name of the static field that matches value, or
  * a description of all matching fields if it is ambiguous.
  */
 public static String nameStaticField(Class klass, Object value)
 {
 	Field[] fields = klass.getDeclaredFields();
 	Vector matches = new Vector();
 	for (int i=0; i<fields.length; i++) 
 	{
 		if ((fields[i].getModifiers()&Modifier.STATIC) > 0)
 		{	try
 			{	fields[i].setAccessible(true);
 				Object field_value = fields[i].get(null);
 			
 				// Static fields holding null never match, and a null value matches nothing.
 				if (field_value != null)
 				{	if (field_value.equals(value))
 					{	matches.add(fields[i]);
 					}
 				}
 			}
 			catch (IllegalAccessException err) {}
 		}
 	}
 	if (matches.size() == 0)
 	{	return null; // No matches
 	}
 	else if (matches.size() == 1)
 	{	return ((Field)matches.get(0)).getName();
 	}
 	else
 	{	// See if we can at least narrow done the matches by class
 		// Removal is in place, so i advances only when the entry is kept; otherwise the next entry
 		// would be skipped.
 		for (int i=0; i<matches.size(); )
 		{	try 
 			{	Field f = (Field)matches.get(i);
 				Object o = f.get(null);
 				if (!o.getClass().equals(value.getClass()))
 					matches.remove(i);
 				else
 					i++;
 			}
 			catch (IllegalAccessException err)
 			{	return "An unexpected error occurred the second time I tried to access a field.";
 			}
 		}
 		
 		if (matches.size() == 1)
 			return ((Field)matches.get(0)).getName(); // exactly 1 match
 		else if (matches.size() > 1)
 			return describe(matches); // still multiple amtches
 		else
 		{	for (int i=0; i<matches.size(); i++)
 			{	try 
 				{	Field f = (Field)matches.get(i);
 					Object value_val = f.get(null);
 				
 					if (value_val.getClass().isInstance(value))
 						return ((Field)matches.get(i)).getName();
 				}
 				catch (IllegalAccessException err)
 				{	return "An unexpected error occurred the second time I tried to access a field.";
 				}
 			}
 			return describe(matches);
 		}
 	}
 }
 

 /**
  * Needs at least one entry; two names give "[ A, B ]".
  */
 private static String describe(Vector matches)
 {	String s = "[ "+((Field)matches.get(0)).getName();
 	for (int q=1; q<matches.size(); q++)
 		s += ", "+((Field)matches.get(q)).getName();
 	s += " ]";
 	return s;
 }
 

 /**
  * Reflectively invoke a static method in any class by name.
  */
 public static boolean invokeStaticMethod(String klass, 
 	String methodName)
 {
 	try
 	{	Class clazz = Class.forName(klass);
 		Method method = clazz.getMethod(methodName);
 		// A null argument array is taken as no arguments. Any failure, including the method itself
 		// throwing, returns false without logging.
 		method.invoke(null, null);
 		return true;
 	}
 	catch (Throwable err)
 	{	return false;
 	}
 }

 public static Object create(String klass, boolean reportErrors)
 {
 	return create(klass, new Object[] {}, reportErrors);
 }
 
 /**
  * Create a new instance of an arbitrary class providing any params.
  */
 public static Object create(String klass, 
 	Object[] params, boolean reportErrors)
 {	Class clazz = null;
 	// An unknown class is always rethrown, whatever reportErrors says.
 	try { clazz = Class.forName(klass); }
 	catch (ClassNotFoundException err) 
 	{ RuntimeException re = new RuntimeException();
 		re.initCause(err);
 		throw re;
 	}
 	Constructor[] constructors = clazz.getConstructors();
 	for (int i=0; i<constructors.length; i++)
 	{	int mods = constructors[i].getModifiers();
 		if ((mods&Modifier.PUBLIC) > 0)
 		{	Class[] ptypes = constructors[i].getParameterTypes();
 			if (ptypes.length == params.length)
 			{	boolean isMatch = true;
 				for (int j=0; j<ptypes.length; j++)
 				{	if (!ptypes[j].isInstance(params[j]))
 						isMatch = false;
 				}
 				if (isMatch)
 				{	Throwable error = null;
 					// When reportErrors is false a failed construction is logged and the next
 					// candidate is tried, so null can come back even though a matching constructor
 					// exists.
 					try
 					{	return constructors[i].newInstance(params);
 					}
 					catch (InvocationTargetException err)
 					{	error = err.getCause();
 					}
 					catch (Throwable err)
 					{	error = err;
 					}
 					// Construction failed: either rethrow or log the problem
 					if (error != null)
 					{	if (reportErrors)
 						{	if (error instanceof RuntimeException)
 								throw (RuntimeException)error;
 							else
 							{	RuntimeException re = new RuntimeException();
 								re.initCause(error);
 								throw re;
 							}
 						}
 						else
 						{	ErrorManager.println(error);
 						}
 					}
 				}
 			}
 		}
 	}
 	return null; // no appropriate constructor was found	
 }
}
