/*
 * Reflection helpers that return null instead of throwing: a checked cast, a no-argument
 * instantiation, and a cast that also asserts success for non-null input.
 */
package com.bradero.crosspromotion.implementation.utils;

public class ClassUtils
{
	public static <T> T tryCast(Object instance, Class<T> clazz)
	{
		T result = null;
		
		if (instance != null && clazz.isInstance(instance))
		{
			result = (T)instance;
		}
		
		return result;
	}

	public static <T> T tryNewInstance(Class<? extends T> clazz)
	{
		T result = null;
		
		if (clazz != null)
		{
			try
			{
				// Any exception from the no-argument constructor is logged and turns into a null
				// result.
				result = clazz.newInstance();
			}
			catch (Exception e)
			{
				Log.e("Unable to instantiate class: %s", clazz);
			}
		}
		
		return result;
	}
	
	public static <T> T tryStrictCast(Object source, Class<T> clazz)
	{
		T result = null;
		
		if (source != null)
		{
			result = tryCast(source, clazz);
			Debug.assertion(result != null, "Can't cast from '%s' to '%s'", source.getClass(), clazz);
		}
		
		return result;
	}
}
