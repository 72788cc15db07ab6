package com.torrotix.commons.util.environment;

import com.torrotix.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wraps a {@link Set} to ensure that no <code>null</code> elements are added.
 */
final class NonNullSet<E>
    extends AbstractSet<E>
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final Set<E> delegate;

    /**
     * Instantiates a new set.
     * @param delegate The delegate to wrap, not <code>null</code>.
     */
    NonNullSet(Set<E> delegate)
    {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    /**
     * Only additions are checked. AbstractSet routes addAll through this method, so it is covered
     * too; removal through the iterator goes straight to the delegate.
     */
    @Override
    public boolean add(E element)
    {
        Check.nonNull(element, "element");
        return delegate.add(element);
    }

    @Override
    public Iterator<E> iterator()
    {
        return delegate.iterator();
    }

    @Override
    public int size()
    {
        return delegate.size();
    }
}
