/*
 * Fixed-capacity LIFO over the caller's array, which starts full: top begins at the array's
 * length, pop takes from the end and nulls that slot, and push refills the slot just freed.
 */
package photo.view.hd.gallery.tool;

public final class ArrayStack<E> {
    private final E[] items;
    private int top;

    public ArrayStack(E[] array) {
        this.items = array;
        this.top = array.length;
    }

    public E pop() {
        this.top--;
        if (top < 0 || top >= items.length) {
            return null;
        }
        E ret = items[top];
        items[top] = null;
        return ret;
    }

    public void push(E element) {
        // When top equals the length the stack is full and push does nothing.
        if (top < 0 || top >= items.length) {
            return;
        }
        items[top] = element;
        this.top++;
    }
}
