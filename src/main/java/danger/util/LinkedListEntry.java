package danger.util;

/**
 * One node of a LinkedList: the element and the links to its neighbours.
 */
class LinkedListEntry
{
    /**
     * Argument order is next, then previous; swapping them reverses the links.
     */
    LinkedListEntry (Object element, LinkedListEntry next, LinkedListEntry previous)
    {
	this.element = element;
	this.next = next;
	this.previous = previous;
    }

    Object element;
    LinkedListEntry next;
    LinkedListEntry previous;
}
