package com.belbelio.libs.collection;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the accepted elements of another enumeration, each passed through replace. The next
 * accepted element is looked up lazily, so accept is first called after construction.
 */
public abstract class FilteredEnumeration<T> implements Enumeration<T> {

    private final Enumeration<T> _enumeration;
    private T _next;
    private boolean _hasNext;

    public FilteredEnumeration(Enumeration<T> enumeration) {
        _enumeration = enumeration;
    }

    protected abstract boolean accept(T item);

    /**
     * Returns the item itself; subclasses may return another element instead.
     */
    protected T replace(T item) {
        return item;
    }

    public boolean hasMoreElements() {
        while (!_hasNext && _enumeration.hasMoreElements()) {
            T item = _enumeration.nextElement();
            if (accept(item)) {
                _next = item;
                _hasNext = true;
            }
        }
        return _hasNext;
    }

    public T nextElement() throws NoSuchElementException {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        _hasNext = false;
        T item = _next;
        _next = null;
        return replace(item);
    }

}
