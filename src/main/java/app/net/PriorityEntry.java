/*
 * Record ordered by ascending priority via subtraction; the index fields and arrays never affect
 * ordering.
 */
package app.net;

public final class PriorityEntry implements Comparable {

    public int startIndex;

    public int endIndex;

    public int priority;

    public boolean[] marks;

    public boolean[] visited;

    @Override
    public final int compareTo(Object inEntry) {
        return this.priority - ((PriorityEntry) inEntry).priority;
    }
}
