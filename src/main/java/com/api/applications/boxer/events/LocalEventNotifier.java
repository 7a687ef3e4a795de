/*
 * Keeps an ordered list of listeners of type L and delivers each event of type E by reflection. It
 * calls the single method declared by the interface given to the constructor. Delivery can be
 * switched off, and failures are logged instead of being thrown.
 */
package com.api.applications.boxer.events;

import com.api.framework.util.Debug;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class LocalEventNotifier<E, L> extends Component {
    private boolean m_IsNotifying = true;

    private List<L> m_ListenerList = new ArrayList<L>();

    private Method m_Method = null;

    /**
     * Relies on the interface declaring exactly one method; the assertion checks this only when
     * assertions are enabled.
     */
    public LocalEventNotifier(final Class<? super L> clazz) {
        assert (clazz.getDeclaredMethods().length == 1);
        m_Method = clazz.getDeclaredMethods()[0];
    }

    public boolean isNotifying() {
        return m_IsNotifying;
    }

    public void setNotifying(boolean isNotifying) {
        m_IsNotifying = isNotifying;
    }

    public List<L> getListeners() {
        return m_ListenerList;
    }

    public void addEventListener(L l) {
        addEventListener(l, -1);
    }

    /**
     * A negative pos appends; a listener already present is not added again.
     */
    public void addEventListener(L l, int pos) {
        if (pos < 0)
            pos = m_ListenerList.size();
        if (!m_ListenerList.contains(l))
            m_ListenerList.add(pos, l);
    }

    public void removeEventListener(L l) {
        if ((l == null) || !m_ListenerList.contains(l))
            return;
        m_ListenerList.remove(l);
    }

    /**
     * If a listener throws, the exception is logged and the listeners after it still get this
     * event.
     */
    public void notifyListeners(E e) {
        // Listeners must not be added or removed during delivery, because the list is iterated
        // directly. Any exception other than one thrown inside a listener ends delivery for the
        // remaining listeners.
        try {
            if (m_IsNotifying)
                if (m_Method != null)
                    for (Object listener : m_ListenerList)
                        try {
                            m_Method.invoke(listener, e);
                        } catch (InvocationTargetException ex) {
                            Debug.warn("Failed to notify a listener", ex.getCause());
                        }
                else
                    Debug.warn("Failed to notify a listener: No such method");
        } catch (Exception ex) {
            Debug.warn("Failed to notify a listener", ex);
        }
    }
}
