/*
 * Stand-in for the host server's CaseInsensitiveMap: a map whose String keys are
 * matched without regard to case, keeping the spelling and order of the first put.
 */
package coldfusion.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CaseInsensitiveMap<V> extends LinkedHashMap<String, V> {

    private HashMap<String, String> spellings = new HashMap<>();

    private static String fold(Object key) {
        return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
    }

    private Object stored(Object key) {
        return key == null ? null : spellings.get(fold(key));
    }

    @Override
    public V put(String key, V value) {
        String spelling = spellings.putIfAbsent(fold(key), key);
        return super.put(spelling == null ? key : spelling, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        map.forEach(this::put);
    }

    @Override
    public V get(Object key) {
        return super.get(stored(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return key == null ? super.containsKey(null) : spellings.containsKey(fold(key));
    }

    @Override
    public V remove(Object key) {
        Object spelling = stored(key);
        if (key != null && spelling == null) return null;
        spellings.remove(fold(key));
        return super.remove(spelling);
    }

    @Override
    public void clear() {
        spellings.clear();
        super.clear();
    }

    @Override
    public Object clone() {
        CaseInsensitiveMap<V> copy = (CaseInsensitiveMap<V>) super.clone();
        copy.spellings = new HashMap<>(spellings);
        return copy;
    }
}
