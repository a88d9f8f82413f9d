// Stand-in for Integration Server: a loaded package and its services.
package com.wm.app.b2b.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;

public final class Package
{
    private final String mName;
    private final List<BaseService> mServices = new ArrayList<BaseService>();

    Package(String name, Class<?>... serviceClasses)
    {
        mName = name;
        // The services of a class are its public static void methods taking a pipeline.
        for (Class<?> serviceClass : serviceClasses)
        {
            for (Method method : serviceClass.getDeclaredMethods())
            {
                if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == void.class
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == IData.class)
                {
                    mServices.add(new BaseService(this, method));
                }
            }
        }
    }

    public String getName()
    {
        return mName;
    }

    public List<BaseService> getServices()
    {
        return mServices;
    }
}
