package ru.yandex;

import java.util.Comparator;

import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * A comparator between {@link TileRenderListener} objects.
 */
public class PriorityComparator implements Comparator {

    /**
     * Lower priority sorts first, so an ascending sort puts a priority 0 listener before any
     * higher one.
     */
    public int compareByPriority(TileRenderListener a, TileRenderListener b){
        if  (a.getPriority() < b.getPriority()){
            return -1;
        } else if (a.getPriority() > b.getPriority()){
            return 1;
        }
        return 0;
    }
    /**
     * Compares two objects of {@link TileRenderListener}.
     * @param o1 the first object.
     * @param o2 the second object.
     * @return negative integer, if the first object is prior to the second one, i.e. has less priority,
     * positive integer, if the first object is posteriorly to the second one, i.e. has higher priority,
     * zero if the objects are equal with respect to the priority.
     */
    public int compare(Object o1, Object o2){
        // Throws ClassCastException if either argument is not a TileRenderListener.
        return compareByPriority((TileRenderListener)o1, (TileRenderListener)o2);
    }
}
