/*
 * Reflection helpers that find and read a declared field, or call a declared method by name.
 * Lookup errors become null or a NoSuchMethodException instead of escaping.
 */
package com.hikvision.logisticscloud.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    public static Field getField(Class<?> targetClass, String fieldName) {
        if (targetClass == null) {
            return null;
        }

        try {
            // getDeclaredField sees only fields declared on this exact class, not inherited ones;
            // any lookup error becomes null.
            return targetClass.getDeclaredField(fieldName);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object getValue(Object target, String fieldName) {
        // Private fields are opened with setAccessible; a null target throws from getClass.
        Field field = getField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }

        field.setAccessible(true);
        try {
            return field.get(target);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Method getMethod(Class<?> targetClass, String methodName, Class<?>[] methodParamTypes) {
        if (targetClass == null) {
            return null;
        }

        try {
            Method method = targetClass.getDeclaredMethod(methodName, methodParamTypes);
            if (method == null) {
                return null;
            } else {
                method.setAccessible(true);
                return method;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invokeMethod(Object target, String methodName, Object... params) throws Throwable {
        Class<?>[] methodParamTypes = null;
        if (params != null) {
            // Parameter types come from the arguments' runtime classes. A method declared with an
            // int or supertype parameter therefore will not match an Integer or subclass argument.
            // Null params means a lookup with no arguments.
            methodParamTypes = new Class<?>[params.length];
            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    methodParamTypes[i] = params[i].getClass();
                }
            }
        }
        Method method = getMethod(target.getClass(), methodName, methodParamTypes);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
        }
        return method.invoke(target, params);
    }
}
