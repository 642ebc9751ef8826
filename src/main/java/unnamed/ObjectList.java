/*
 * Stores objects in an array that doubles when it is full, with size counting the slots in use.
 * get, remove and toArray index the array directly, while rewind and next walk it from index 0
 * with their own cursor.
 */
package unnamed;

/**
 * A growable list with a public size and a cursor for rewind/next walks.
 */
public final class ObjectList
{
    public int size;
    private Object[] elements = new Object[8];
    private int cursor;

    public final void add(Object element)
    {
        if(size == elements.length)
        {
            // Growth starts from the initial 8 and goes to 16, then 32, and so on; remove never
            // shrinks the array.
            Object[] grown = new Object[size * 2];
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size++] = element;
    }

    public final Object get(int index)
    {
        return elements[index];
    }

    /**
     * Later elements move down one place.
     */
    public final void remove(int index)
    {
        // Removing index 1 of 4 copies elements 2 and 3 down to places 1 and 2, then clears the
        // freed last slot.
        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
        elements[--size] = null;
    }

    public final void rewind()
    {
        cursor = 0;
    }

    public final Object next()
    {
        return elements[cursor++];
    }

    public final Object[] toArray()
    {
        Object[] result = new Object[size];
        System.arraycopy(elements, 0, result, 0, size);
        return result;
    }
}
