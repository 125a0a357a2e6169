package dk.jaldedex.common.util;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;

/**
 * Provides methods to start individual activity classes. If a class with the
 * same name plus the suffix 'Ext' exists, then that class is used instead.
 */
public final class ActivityLauncher {
	
	/**
	 * Creates an {@link Intent} to launch the activity of the specified class.
	 * 
	 * @param context
	 *            the context that launches the activity.
	 * @param cls
	 *            the class of the activity to launch.
	 * @return the {@link Intent} for the specified activity.
	 */
	public static Intent createIntent(Context context, Class<?> cls){
		cls = findExtendedClass(cls);
		new StringBuilder("Created Intend for Activity Class: ").append(cls);
		return new Intent(context, cls);
	}
	
	private static Class<?> findExtendedClass(final Class<?> cls) {
		Class<?> extendedClass;
		final String name = cls.getName() + "Ext";
		try {
			extendedClass = Class.forName(name);
			new StringBuilder("Found extended class: ").append(extendedClass.getName());
			return extendedClass;
		} catch (ClassNotFoundException e) {
			// 'cls' is not extended normally
		}
		return cls;
	}
	
	/** 
	 * Create a new instance of the named object, which may either be the
	 * specified object, or an extended one, if any.
	 * 
	 * @param cls_
	 *            the class to instantiate.
	 * @param parms
	 *            the constructor arguments.
	 * @return the new instance, or null if no matching constructor was found or creation failed.
	 */
	public static Object newInstance(final Class<?> cls_, final Object... parms) {
		Class<?> cls = findExtendedClass(cls_);
		
        try {
			Constructor[] cons = cls.getConstructors();
			int params_count = parms.length;
			for (int i = 0; i < cons.length; i++) {
				final Constructor con = cons[i];
				final int cmp_count = con.getParameterTypes().length;
				if (cmp_count == params_count) {
					new StringBuilder("Found constructor: ").append(con);
					try {
						return con.newInstance(parms);
					} catch (IllegalArgumentException e) {
						// argument types do not fit this constructor; try the next one
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return null;
	}
}
