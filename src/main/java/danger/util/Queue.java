package danger.util;

/**
 * append and pop give first-in-first-out order. push inserts at the front, so it is popped next.
 */
public class Queue {

	private LinkedList mQueue	= new LinkedList();

/**
  * Check if queue is empty
  */
	public boolean isEmpty() {
		boolean returnValue = false;
		if (mQueue.size() == 0)
			returnValue = true;

		return returnValue;
	}
	
/** 
  * Return the size of the queue
  */
	public int size() {
		return mQueue.size();
	}
	
/**
  * Clear the queue
  */
	public void clear() {
		mQueue.clear();
	}
	
/**
  * Append a new object (at end of queue)
  */
	public void append(Object inObject) {
		mQueue.add(inObject);
	}
	
/** 
  * Push a new object (at beginning of queue)
  */
	public void push(Object inObject) {
		mQueue.addFirst(inObject);	
	}

/**
  * Retrieve and remove the first object in the queue.
  * Return as an object -- the user will have to cast it.
  * Return null if queue is empty.
  */
	public Object pop() {
		Object returnValue = null;
		// An empty queue yields null, which cannot be told apart from a stored null.
		if (mQueue.size() == 0) {
			returnValue = null;
		}
		else {
			returnValue = mQueue.removeFirst();
		}

		return returnValue;
	}
	
/** 
  * Retrieve and return the first object in the queue.
  * Return as an object -- the user will have to cast it.
  * Does not remove the object from the queue.
  * Returns null if queue is empty.
  */
	public Object peek() {
		Object returnValue = null;
		if (mQueue.size() == 0) {
			returnValue = null;
		}
		else {
			returnValue = mQueue.getFirst();
		}

		return returnValue;
	}

/**
  * Remove a given item from the queue
  */
	public Object remove(Object inObject) {
		return mQueue.remove(inObject);
	}
	
	public Object get(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= mQueue.size()) {
			return null;
		}
		else {
			return mQueue.get(index);
		}
	}
}
