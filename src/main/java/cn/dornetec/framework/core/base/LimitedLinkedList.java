/*
 * Bounded list that keeps at most max objects by dropping the oldest from the front on each add,
 * backed by a synchronized LinkedList.
 */
package cn.dornetec.framework.core.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LimitedLinkedList{
	private int max;
	private List<Object> list;
	private int size=0;

	public LimitedLinkedList(int max) {
		this.max = max;
		list = Collections.synchronizedList(new LinkedList<Object>());
	}

	/**
	 * Example with max 3 holding 3 items: size is not below max, so it becomes 4, the loop removes
	 * index 0 and size returns to 3. A lowered limit from setLimit only trims on the next add.
	 */
	public boolean add(Object obj) {
		list.add(obj);
		if (size < max) {
			size = list.size();
		} else {
			size++;
		}

		while (size > max) {
			list.remove(0);
			size--;
		}

		return true;
	}

	public int getLimit() {
		return max;
	}

	public void setLimit(int limit) {
		this.max = limit;
	}

	public List<Object> getList() {
		return list;
	}

	/**
	 * Returns a new ArrayList holding the same element references, so the caller can change it
	 * without touching this list; getList instead exposes the live list.
	 */
	public List<Object> getCopyList() {
		List<Object> copyList =new ArrayList<Object>();
		copyList.addAll(list);
		return copyList;
	}

	public int getSize() {
		return size;
	}
	
}
