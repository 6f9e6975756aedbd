package com.t4l.util;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TLinkedList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionFactory {
/**
 * A global switch checked on every call. Changing it only affects collections created afterwards.
 */
public static boolean useTrove=true;
public static <K,V> Map<K,V> getHashMap(boolean diskBased){
	if (diskBased){
		return new DiskHashMap<K,V>();
	}
	else {
		return getHashMap();
	}
}
	public static <K,V> Map<K,V> getHashMap(){
		if (useTrove){
			return new THashMap<K,V>();

		}
		else {
			return new HashMap<K,V>();
		}
	}
	public static <K> Set<K> getHashSet(){
		if (useTrove){
			return new THashSet<K>();

		}
		else {
			return new HashSet<K>();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <K> List<K> getLinkedList(){
		if (useTrove){
			// TLinkedList only accepts its own linkable element type, so a standard linked list
			// is used here to hold arbitrary objects.
			return new LinkedList<K>();

		}
		else {
			return new LinkedList<K>();
		}
	}
	
	/**
	 * Performs a recursive key count on a map. This includes all keys, regardless if a value
	 * has been assigned to each key.
	 * @param map The map on which to perform the count. If it is null, an exception will be thrown.
	 * @return The number of keys on the map.
	 */
	public static int countKeys(Map<?,?> map){
		int count = 0;
		int size = map.size();
		Set<?> set=map.keySet();
		Iterator<?> iter = set.iterator();
		while (iter.hasNext()){
			Object key=iter.next();
			Object value=map.get(key);
			count++;
			if (value instanceof Map){
				count+=countKeys((Map<?,?>)value);
			}
		}
		return count;
	}
}
