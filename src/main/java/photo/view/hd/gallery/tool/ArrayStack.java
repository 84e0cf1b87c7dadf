package photo.view.hd.gallery.tool;

/**
 * Fixed-size stack over a caller's array. It starts full (top equals the array length), so pop
 * returns the last element first.
 */
public final class ArrayStack<E> {
    private final E[] items;
    private int top;

    public ArrayStack(E[] array) {
        this.items = array;
        this.top = array.length;
    }

    public E pop() {
        this.top--;
        E[] eArr = this.items;
        int i = this.top;
        // Popping an empty stack returns null but still lowers top. Pushes are then dropped until
        // top is back in range.
        if (i < 0 || i >= eArr.length) {
            return null;
        }
        E ret = eArr[i];
        eArr[i] = null;
        return ret;
    }

    public void push(E element) {
        int i = this.top;
        E[] eArr = this.items;
        // A push is dropped when the stack is full or top is negative.
        if (i < 0 || i >= eArr.length) {
            return;
        }
        eArr[i] = element;
        this.top++;
    }
}
