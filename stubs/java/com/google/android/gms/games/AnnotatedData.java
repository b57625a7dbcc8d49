// Stand-in for Play Games Services v2's AnnotatedData (not the real library): carries the data a
// load answered with.
package com.google.android.gms.games;

public final class AnnotatedData<T> {

    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
