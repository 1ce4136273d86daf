/*
 * List capped through add: each add appends, then drops the head once the size exceeds maxSize.
 */
package app.overlay;

import java.util.LinkedList;

public final class BoundedLinkedList<E> extends LinkedList<E> {

  public final int maxSize;

  public BoundedLinkedList(int maxSize) {
    this.maxSize = maxSize;
  }

  @Override
  public boolean add(E e) {
    super.add(e);
    if (super.size() > maxSize) {
      // Example: maxSize 2, adding a, b and c leaves b and c.
      remove();
    }
    return true;
  }
}
