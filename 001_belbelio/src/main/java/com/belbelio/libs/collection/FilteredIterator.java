package com.belbelio.libs.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the accepted elements of another iterator, each passed through replace. The next
 * accepted element is looked up lazily, so accept is first called after construction. Removing is
 * not supported.
 */
public abstract class FilteredIterator<T> implements Iterator<T> {

    private final Iterator<T> _iterator;
    private T _next;
    private boolean _hasNext;

    public FilteredIterator(Iterator<T> iterator) {
        _iterator = iterator;
    }

    protected abstract boolean accept(T item);

    /**
     * Returns the item itself; subclasses may return another element instead.
     */
    protected T replace(T item) {
        return item;
    }

    public boolean hasNext() {
        while (!_hasNext && _iterator.hasNext()) {
            T item = _iterator.next();
            if (accept(item)) {
                _next = item;
                _hasNext = true;
            }
        }
        return _hasNext;
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        _hasNext = false;
        T item = _next;
        _next = null;
        return replace(item);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
