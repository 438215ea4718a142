/*
 * Stand-in for the maker's upm.commons library, which no registry serves: only the members
 * that this project calls.
 */
package upm.commons.touple;

public final class Touple {

    private Touple() {
    }

    public static <A, B> Touple2<A, B> of(A first, B second) {
        return new Touple2<>(first, second);
    }
}
