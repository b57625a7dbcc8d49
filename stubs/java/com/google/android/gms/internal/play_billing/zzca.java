// Stand-in for a Play Billing internal (not the real library): an immutable list,
// zzj = copy of a collection, zzk = the empty list.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.Collection;

public final class zzca extends AbstractList<Object> {
    private final Object[] items;

    private zzca(Object[] items) {
        this.items = items;
    }

    public static zzca zzj(Collection<?> items) {
        return new zzca(items.toArray());
    }

    public static zzca zzk() {
        return new zzca(new Object[0]);
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
