package com.yy.base.taskexecutor;

import java.lang.reflect.Field;

public class ReflectionHelper {

    /**
     * The named field's value, looked up on the object's class and then its superclasses; null
     * when there is no such field or it can't be read.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        // The nearest declaring class wins, so a field hidden by a same-named subclass field is
        // not reached. A null target throws.
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // Any other failure returns null at once, without trying superclasses.
                return null;
            }
        }
        return null;
    }
}
