// Stand-in for Fabric API's Event: listeners in registration order and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1799;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    // The invoker calls every listener in order. A boolean callback stops at the first false;
    // ActionResult/TypedActionResult callbacks stop at the first result that is not PASS.
    public Event(Class<T> type) {
        this.invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                method.getDeclaringClass() == Object.class ? method.invoke(this, args) : dispatch(method, args)));
    }

    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public T invoker() {
        return invoker;
    }

    private Object dispatch(Method method, Object[] args) throws Throwable {
        Class<?> type = method.getReturnType();
        Object result = type == boolean.class ? Boolean.TRUE
                : type == class_1269.class ? class_1269.field_5811
                : type == class_1271.class ? class_1271.method_22430(class_1799.field_8037) : null;
        for (T listener : listeners) {
            Object r;
            try {
                r = method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (type == boolean.class && !(Boolean) r) {
                return false;
            }
            if (r instanceof class_1269 || r instanceof class_1271<?>) {
                class_1269 kind = r instanceof class_1271<?> typed ? typed.method_5467() : (class_1269) r;
                if (kind != class_1269.field_5811) {
                    return r;
                }
                result = r;
            }
        }
        return result;
    }
}
