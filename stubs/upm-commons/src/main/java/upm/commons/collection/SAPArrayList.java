/*
 * Stand-in for the maker's upm.commons library, which no registry serves: only the members
 * that this project calls.
 */
package upm.commons.collection;

import java.util.ArrayList;

/**
 * An ArrayList whose set(index, item) past the end pads the gap with nulls instead of throwing,
 * so items can be put at their own position in any order.
 */
public class SAPArrayList<T> extends ArrayList<T> {

    @Override
    public T set(int index, T item) {
        while (index >= size()) {
            add(null);
        }
        return super.set(index, item);
    }
}
