/*
 * Ties a reflective Method and its declaring Class to an ActType and an autoCreate flag.
 */
package com.nd.pad.icr.model.activities.common.dispatch;

import com.nd.pad.icr.model.activities.common.ActType;

import java.lang.reflect.Method;

public class ActivityMethodBinding {
    private ActType  activityType;
    private Class    clazz;
    private Method   method;
    private boolean  autoCreate;

    public ActivityMethodBinding(ActType activityType, Class clazz, Method method, boolean autoCreate) {
        this.activityType = activityType;
        this.clazz = clazz;
        this.method = method;
        this.autoCreate = autoCreate;
    }

    public final ActType getActType() {
        return activityType;
    }

    public final Method getMethod() {
        return method;
    }

    public final Class getClazz() { return clazz; }

    public final boolean isAutoCreateActivity() {
        return autoCreate;
    }

    /**
     * Equality uses only clazz and method; activityType and autoCreate are ignored, so two
     * bindings of the same method under different types are equal and collapse to one in a
     * HashSet. The getClass test keeps subclass instances unequal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivityMethodBinding that = (ActivityMethodBinding) o;

        if (clazz != null ? !clazz.equals(that.clazz) : that.clazz != null) return false;
        if (method != null ? !method.equals(that.method) : that.method != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Nulls hash as 0, so a null clazz and a null method give 31*0+0 = 0; only the two fields
        // equals compares feed the hash.
        int result = clazz != null ? clazz.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }
}
